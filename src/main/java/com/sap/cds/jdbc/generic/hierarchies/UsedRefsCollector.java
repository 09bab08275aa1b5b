/*
 * Tracks which elements of a source row type a query still leaves unread. The constructor seeds a
 * map from the lower-cased name of every element to its declared name, minus node_id, parent_id
 * and tenant. The usedBy methods walk select list items, expressions, order-by specs and order-by
 * transformations, and drop each element whose name is the first segment of a ref they meet. After
 * all calls are made, unused() yields the declared names that were never referenced. Lookups
 * ignore case, so a ref "Name" removes an element declared "name".
 */
package com.sap.cds.jdbc.generic.hierarchies;

import com.sap.cds.ql.Value;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.cqn.transformation.CqnOrderByTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformationVisitor;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Collects the refs used by various query parts like select list and orderby and keeps track of
 * the elements of the source row type that remain unused.
 */
public class UsedRefsCollector {

  private final CdsStructuredType sourceRowType;
  /**
   * Keyed by the name lower-cased with Locale.US, valued by the name as declared; lower-casing
   * keys lets refs of any casing match.
   */
  private final Map<String, String> refs;

  /**
   * Shared visitor that drops only the first segment of each element ref, so a path like
   * author.name counts as a use of author.
   */
  private final CqnVisitor removeUsedRefs =
      new CqnVisitor() {
        @Override
        public void visit(CqnElementRef ref) {
          remove(ref.firstSegment());
        }
      };

  public UsedRefsCollector(CdsStructuredType sourceRowType) {
    this.sourceRowType = sourceRowType;
    this.refs =
        sourceRowType
            .elements()
            .map(CdsElementDefinition::getName)
            .collect(Collectors.toMap(n -> n.toLowerCase(Locale.US), n -> n));
    // These three names are never reported as unused, even if no query part refers to them.
    refs.remove("node_id");
    refs.remove("parent_id");
    refs.remove("tenant");
  }

  private void remove(String name) {
    refs.remove(name.toLowerCase(Locale.US));
  }

  public Collection<String> unused() {
    // Returns the map's live values view, so later usedBy calls also shrink a collection obtained
    // earlier.
    return refs.values();
  }

  public void usedBySelectList(List<CqnSelectListItem> originalItems) {
    originalItems.stream()
        .forEach(
            sli -> {
              if (sli instanceof CqnSelectListValue slv) {
                usedByExpression(slv.value());
              } else if (sli instanceof CqnExpand expand) {
                String assocName = expand.ref().firstSegment();
                // The first segment of an expand is taken to name an element of the source row
                // type and is looked up directly.
                CdsElement assoc = sourceRowType.getElement(assocName);
                if (CdsModelUtils.managedToOne(assoc.getType())) {
                  CdsModelUtils.assocKeyPaths(assoc)
                      .forEach(
                          ids -> {
                            // remove foreign key fields of managed associations
                            String fk = ids.stream().collect(Collectors.joining("_"));
                            remove(fk);
                          });
                }
                // The association itself is dropped whether or not it is a managed to-one.
                remove(assocName);
              }
            });
  }

  public void usedByExpression(CqnValue value) {
    value.accept(removeUsedRefs);
  }

  public void usedByExpression(Collection<Value<?>> values) {
    values.forEach(this::usedByExpression);
  }

  public void usedByOrderByTransformation(List<CqnTransformation> transformations) {
    CqnTransformationVisitor tv =
        new CqnTransformationVisitor() {
          @Override
          public void visit(CqnOrderByTransformation orderBy) {
            usedByOrderBy(orderBy.orderBy());
          }
        };
    // Only order-by transformations are inspected; any other transformation kind leaves the set
    // unchanged.
    transformations.forEach(t -> t.accept(tv));
  }

  public void usedByOrderBy(List<CqnSortSpecification> sortSpecs) {
    sortSpecs.forEach(sp -> sp.accept(removeUsedRefs));
  }
}
