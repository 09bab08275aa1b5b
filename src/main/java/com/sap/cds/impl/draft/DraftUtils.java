/*
 * Marks entities as draft-enabled by their annotations, and turns draft columns in queries on
 * active entities into SQL or constant literals. For active data, activeEntity wraps the table in
 * a derived table. That derived table adds constant IsActiveEntity and HasActiveEntity columns
 * and, when needed, left-joins the draft table for the per-row columns. resolveConstantElements
 * and resolveDraftElements rewrite CQN statements through ReplaceIsActiveModifier, which puts
 * literals in place of those constant elements. Both rewrites only act when the source or target
 * is active: draft-enabled and not a draft view.
 */
package com.sap.cds.impl.draft;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnInSubquery;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.cqn.transformation.CqnFilterTransformation;
import com.sap.cds.ql.cqn.transformation.CqnHierarchySubsetTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.FilterableStatementBuilder;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.transformations.FilterTrafo;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DraftUtils {
	
	private static final String DRAFT_ANNOTATION = "odata.draft.enabled";
	private static final String DRAFT_PREPARE_ANNOTATION = "Common.DraftNode.PreparationAction";
	
	/**
	 * Suffix that turns an entity's qualified name into its draft view name, e.g. my.Books becomes
	 * my.Books_drafts.
	 */
	private static final String DRAFT = "_drafts";

	public enum Element {
		IS_ACTIVE("IsActiveEntity"),
		HAS_ACTIVE("HasActiveEntity"),
		HAS_DRAFT("HasDraftEntity"),
		DRAFT_UUID("DraftAdministrativeData_DraftUUID");
		
		/**
		 * Element name as used in the model; also emitted as the SQL column alias and matched by
		 * draftElement.
		 */
		private final String name;
		
		private Element(String name) {
			this.name = name;
		}
	}
	
	/**
	 * A type is draft-enabled when the draft annotation is true (false if absent) or when a draft
	 * preparation action is annotated at all.
	 */
	public static boolean isDraftEnabled(CdsStructuredType targetType) {
		return targetType.<Boolean>getAnnotationValue(DRAFT_ANNOTATION, false) || 
				targetType.findAnnotation(DRAFT_PREPARE_ANNOTATION).isPresent();
	}

	public static boolean isDraftView(CdsStructuredType type) {
		return type.getQualifiedName().endsWith(DRAFT);
	}

	public static boolean isActive(CdsStructuredType type) {
		return isDraftEnabled(type) && !isDraftView(type);
	}

	public static String activeEntity(Context context, TableNameResolver tableResolver, CdsEntity cdsEntity, Set<Element> draftElements) {
		String table = tableResolver.tableName(cdsEntity);
		return activeEntity(context, table, cdsEntity, draftElements);
	}

	/**
	 * Builds a parenthesised derived table, e.g. for {IS_ACTIVE} with table BOOKS: (SELECT
	 * ACTIVE.*, true as IsActiveEntity from BOOKS ACTIVE). HAS_DRAFT and DRAFT_UUID add a left
	 * outer join to the draft table.
	 */
	public static String activeEntity(Context context, String table, CdsEntity cdsEntity, Set<Element> draftElements) {
		// No requested draft elements means the plain table name is used, with no subquery.
		if(draftElements.isEmpty()) {
			return table;
		}
		StringBuilder subquery = new StringBuilder("(");
		subquery.append("SELECT ACTIVE.*");

		if (draftElements.contains(Element.IS_ACTIVE)) {
			subquery.append(", true as ");
			subquery.append(Element.IS_ACTIVE.name);
		}

		if (draftElements.contains(Element.HAS_ACTIVE)) {
			subquery.append(", false as ");
			subquery.append(Element.HAS_ACTIVE.name);
		}


		boolean joinInactive = false;
		if (draftElements.contains(Element.HAS_DRAFT)) {
			// HasDraftEntity is taken from the draft row's HasActiveEntity column. When the left
			// join finds no draft row the value is NULL, so COALESCE turns it into false.
			subquery.append(", COALESCE(DRAFT.");
			subquery.append(Element.HAS_ACTIVE.name);
			subquery.append(", false) as ");
			subquery.append(Element.HAS_DRAFT.name);
			joinInactive = true;
		}

		if (draftElements.contains(Element.DRAFT_UUID)) {
			subquery.append(", DRAFT.");
			subquery.append(Element.DRAFT_UUID.name);
			subquery.append(" as ");
			subquery.append(Element.DRAFT_UUID.name);
			joinInactive = true;
		}

		subquery.append(" from ");
		subquery.append(table);
		subquery.append(" ACTIVE");
		
		if (joinInactive) {
			// The draft entity must exist in the model under the name with the suffix. Its table
			// is resolved through the context's resolver, not the tableResolver argument.
			String draftEntityName = cdsEntity.getQualifiedName() + DRAFT;
			CdsEntity draftEntity = context.getCdsModel().getEntity(draftEntityName);
			String draftTable = context.getTableNameResolver().tableName(draftEntity);

			subquery.append(" left outer join ");
			subquery.append(draftTable);
			subquery.append(" DRAFT on ");
			subquery.append(on(context, cdsEntity));
		}

		subquery.append(")");
		return subquery.toString();
	}

	/**
	 * Joins on every concrete key, sorted by name so the SQL text is stable. Column names come
	 * from the active entity's SQL mapping and are used on both sides. Example: keys ID and locale
	 * give ACTIVE.ID = DRAFT.ID AND ACTIVE.LOCALE = DRAFT.LOCALE, if mapped to those columns.
	 */
	private static String on(Context context, CdsEntity cdsEntity) {
		String join = CdsModelUtils.concreteKeyNames(cdsEntity).stream().sorted().map(e -> cdsEntity.getElement(e)).map(e -> {
			String name = context.getDbContext().getSqlMapping(cdsEntity).columnName(e);
			return new StringBuilder("ACTIVE.").append(name).append(" = DRAFT.").append(name).toString();
		}).collect(Collectors.joining(" AND "));
		return join;
	}
	
	public static Optional<Element> draftElement(CdsElement element) {
		return draftElement(element.getName());
	}

	/**
	 * Linear scan over the four constants; any name that is not exactly a draft element name gives
	 * empty.
	 */
	public static Optional<Element> draftElement(String name) {
		for (Element e : Element.values()) {
			if (e.name.equals(name)) {
				return Optional.of(e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Follows nested selects and table functions down to the entity reference they read from. Any
	 * other source kind throws.
	 */
	private static boolean isActive(CdsModel model, CqnSource source) {
		if (source.isRef()) {
			return DraftUtils.isActive(CdsModelUtils.entity(model, source.asRef()));
		} else if (source.isSelect()) {
			return DraftUtils.isActive(model, source.asSelect().from());
		} else if (source.isTableFunction()) {
			return DraftUtils.isActive(model, source.asTableFunction().source());
		}
		throw new IllegalStateException("Unsupported source");
	}

	/**
	 * Replaces constant draft elements (e.g. IsActiveEntity) with literals and
	 * removes any grouping by those elements.
	 * 
	 * @param model the CDS model
	 * @param select the select statement
	 * @return New select with resolved expressions
	 */
	public static CqnSelect resolveConstantElements(CdsModel model, CqnSelect select) {
		// Non-active sources, such as draft views, are returned unchanged, not copied.
		if(!isActive(model, select.from())) {
			return select;
		}
		ReplaceIsActiveModifier modifier = new ReplaceIsActiveModifier(model);
		SelectBuilder<?> copy = SelectBuilder.copy(select, modifier);
		// Filters held in transformations are rewritten separately, including those nested inside
		// hierarchy subset transformations.
		resolveInTransformations(copy.transformations(), modifier);
		// Remove grouping by constant elements (e.g. IsActiveEntity)
		List<CqnValue> dimensions = copy.groupBy().stream().filter(v -> !v.isLiteral()).collect(Collectors.toList());
		// After replacement, grouping by IsActiveEntity alone becomes grouping by the literal
		// true. That leaves no dimensions, so distinct is set to keep the rows collapsed while the
		// group by is cleared.
		if (dimensions.isEmpty() && !copy.groupBy().isEmpty()) {
			copy.distinct(true);
		}
		copy.groupBy(dimensions);
		return copy;
	}

	private static void resolveInTransformations(List<CqnTransformation> trafos, Modifier modifier) {
		ListIterator<CqnTransformation> iter = trafos.listIterator();
		while (iter.hasNext()) {
			CqnTransformation t = iter.next();
			if (t instanceof CqnFilterTransformation) {
				var f = (CqnFilterTransformation) t;
				// Replaces the filter transformation in place in the list through the iterator.
				iter.set(FilterTrafo.filter(CQL.copy(f.filter(), modifier)));
			} else if (t instanceof CqnHierarchySubsetTransformation) {
				var s = (CqnHierarchySubsetTransformation) t;
				resolveInTransformations(s.transformations(), modifier);
			}
		}
	}
	
    /**
     * Unlike resolveConstantElements, this mutates the given statement. Its where clause is
     * replaced through the builder cast, and the same instance is returned.
     */
    public static <S extends CqnFilterableStatement> S resolveDraftElements(CdsModel model, CdsStructuredType target, S stmt) {
        // Only resolve filter if operating on active state
        if (!DraftUtils.isActive(target)) {
            return stmt;
        }

        stmt.where()
            .map(w -> CQL.copy(w, new ReplaceIsActiveModifier(model)))
            .map(w -> CqnStatementUtils.simplifyPredicate(target, w))
            .ifPresent(((FilterableStatementBuilder) stmt)::where);

        return stmt;
    }

    /**
     * Rewrites CQN on copy. Element refs to IsActiveEntity and HasActiveEntity become literals,
     * filters in path segments over active types are rewritten recursively, and in-subqueries are
     * resolved as selects of their own.
     */
    public static final class ReplaceIsActiveModifier implements Modifier {
        private final CdsModel model;

        public ReplaceIsActiveModifier(CdsModel model) {
            this.model = model;
        }

        @Override
        public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
            // The first segment is looked up as an entity; each later segment's type is reached
            // through the association target of its id.
            CdsStructuredType type = model.getEntity(ref.firstSegment());
            List<Segment> original = ref.segments();
            List<Segment> copy = new ArrayList<>(original.size());
            boolean changed = false;
            Iterator<Segment> iter = original.iterator();
            // Assumes the ref has at least one segment.
            Segment seg = iter.next();
            for (;;) {
                Segment s;
                // Segment filters are rewritten only while the current segment's type is active;
                // filters on draft view segments keep their references.
                if (isActive(type) && seg.filter().isPresent()) {
                    CqnPredicate filter = CQL.copy(seg.filter().get(), new ReplaceIsActiveModifier(model));
                    s = RefSegmentImpl.refSegment(seg.id(), filter);
                    changed = true;
                } else {
                    s = seg;
                }
                copy.add(s);
                if (iter.hasNext()) {
                    seg = iter.next();
                    type = type.getTargetOf(seg.id());
                } else {
                    break;
                }
            }
            // Returns the original ref when no filter changed, so unchanged refs keep their
            // identity.
            return changed ? CQL.to(copy).asRef() : ref;
        }

        @Override
        public CqnPredicate in(CqnInSubquery inSubquery) {
			CqnSelect query = inSubquery.query();
			// The subquery gets the same constant resolution, including the active-source check on
			// its own from clause.
			query = resolveConstantElements(model, query);
            return CQL.in(inSubquery.value(), query);
        }

        @Override
        public CqnValue ref(CqnElementRef ref) {
        	// Only a path exactly equal to the element name is replaced. The values match the
        	// constants that activeEntity selects for active rows; HasDraftEntity and the draft
        	// UUID vary per row and stay references.
        	return switch(ref.path()) {
        	case "IsActiveEntity" -> CqnBoolLiteral.TRUE;
        	case "HasActiveEntity" -> CqnBoolLiteral.FALSE;
        	default -> ref;
        	};
		}
    }
}
