/*
 * Resolves search expressions for HANA into a single CONTAINS predicate over a list of element
 * refs. The handle* overrides sort each searchable element into either the CONTAINS map or the
 * LIKE set. Large strings, localized to-many elements and computed elements go to LIKE.
 * pushDownSearchToSubquery moves the outer search into a subquery, limited to elements that
 * subquery exposes. isComputed walks view definitions recursively until it reaches an entity whose
 * element can be checked directly.
 */
package com.sap.cds.jdbc.hana.search;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsSearchUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.ElementSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaSearchResolverUsingContains extends HanaSearchResolver {

  private static final Logger logger = LoggerFactory.getLogger(HanaSearchResolverUsingContains.class);

  public HanaSearchResolverUsingContains(DataStoreConfiguration config, CdsModel cdsModel, Locale locale) {
    super(config, cdsModel, locale);
  }

  @Override
  public CqnPredicate resolve(CqnPredicate searchExpression, CdsStructuredType rowType, boolean exactSearch) {
    // One CONTAINS over every searchable element, as searchToHana builds it.
    final Map<CqnElementRef, CdsElement> containsRefs = CdsSearchUtils.searchableElementRefs(rowType).stream()
        .collect(Collectors.toMap(ref -> ref, ref -> CdsModelUtils.element(rowType, ref), (x, y) -> y, LinkedHashMap::new));
    // The LinkedHashMap keeps the order of searchableElementRefs, so the CONTAINS column list
    // follows it; a duplicate ref keeps the later element.
    return searchToHana(containsRefs, searchExpression);
  }

  @Override
  protected CqnPredicate searchToHana(Map<CqnElementRef, CdsElement> containsRefs, CqnPredicate expression) {
    // The ref list becomes the first CONTAINS argument and the rendered search string the second,
    // giving CONTAINS((r1, r2, ...), 'text').
    final ListValue value = ListValue.of(containsRefs.keySet());

    String searchString = toSearchString(CqnStatementUtils.simplifyPredicate(expression), false).searchString();

    return CQL.booleanFunc("CONTAINS", List.of(value, CQL.val(searchString)));
  }

  @Override
  protected boolean needsPushToSubquery(CdsElement element) {
    // True only when the element's declaring type is draft-enabled but is not the draft view.
    return isDeclaredByActiveEntity(element);
  }

  private static boolean isDeclaredByActiveEntity(CdsElement element) {
    final CdsStructuredType declaringType = element.getDeclaringType();
    if (isActiveEntity(declaringType)) {
      logger.debug("Fallback to search with LIKE. "
          + "Entity {} is draft-enabled. This causes a subquery in SQL, which prevents the usage of CONTAINS.",
          declaringType);
      return true;
    }
    return false;
  }

  private static boolean isActiveEntity(CdsStructuredType targetType) {
    return DraftUtils.isDraftEnabled(targetType) && !DraftUtils.isDraftView(targetType);
  }

  @Override
  public void pushDownSearchToSubquery(CqnSelect select, CqnSelect subquery) {
    // ANDs the subquery's and the outer search; with neither present, the TRUE literal is used.
    final CqnPredicate merged = (CqnPredicate) Conjunction.and(subquery.search(), select.search())
        .orElse(CqnBoolLiteral.TRUE);

    final CqnSource source = subquery.from();
    // With a ref source the merged search is limited to exposed searchable names; otherwise it is
    // set without a name list. Afterwards the outer search is cleared, so it is evaluated only
    // once, inside the subquery.
    if (source.isRef()) {
      final CdsEntity targetEntity = CdsModelUtils.entity(model, subquery.ref());
      // subquery.items() can either contain refs or functions/values/...
      final Collection<CqnSelectListItem> resolved = new ElementSelector(targetEntity, ElementSelector.NO_ASSOCIATIONS)
          .resolveStar(subquery.items(), subquery.excluding());
      // Exposed names are the last segments of the star-resolved items with associations excluded;
      // functions and values yield no ref and drop out.
      final Set<String> exposed = resolved.stream()
          .flatMap(CqnSelectListItem::ofRef)
          .map(CqnReference::lastSegment)
          .collect(Collectors.toSet());

      // only search the searchable elements that the subquery exposes
      final Set<String> intersection = CdsSearchUtils.getSearchableElements(subquery, targetEntity).stream().map(
          CqnReference::lastSegment).filter(exposed::contains).collect(Collectors.toSet());

      ((SelectBuilder) subquery.asSelect()).search(t -> (Predicate) merged, intersection);
    } else {
      ((SelectBuilder) subquery.asSelect()).search(merged);
    }

    ((SelectBuilder) select).search((CqnPredicate) null);
  }

  @Override
  protected void handleLargeStringElement(
      Set<CqnElementRef> like,
      Map<CqnElementRef, CdsElement> contains,
      CdsStructuredType targetType,
      CqnElementRef ref,
      CdsElement element) {
    logger.debug(
        "Searching large string element {} in entity {} using LIKE since CONTAINS is not supported for (N)CLOB columns on SAP HANA",
        ref, targetType);
    // Only the LIKE set receives the ref, so it is absent from the CONTAINS column list.
    like.add(ref);
  }

  @Override
  protected boolean handleLocalizedElement(
      CdsStructuredType targetType,
      Set<CqnElementRef> like,
      Map<CqnElementRef, CdsElement> contains,
      boolean languageGiven,
      CqnElementRef ref,
      CdsElement element) {

    // Returns true only when a language is given and the element is reachable via the localized
    // association. In that case both the plain ref and its localized ref map to the same element
    // in CONTAINS. With a language but no such path, the ref goes to LIKE; without a language, it
    // goes to CONTAINS.
    if (languageGiven) {
      // search both the unlocalized element and its localized counterpart with CONTAINS
      if (isReachableViaLocalizedAssoc(element)) {
        contains.put(ref, element);
        contains.put(localizedRef(ref), element);
        return true;
      } else {
        like.add(ref);
      }
    } else {
      contains.put(ref, element);
    }

    return false;
  }

  @Override
  protected void handleToManyElements(
      CdsStructuredType targetType,
      Set<CqnElementRef> like,
      Map<CqnElementRef, CdsElement> contains,
      boolean languageGiven,
      CqnElementRef ref,
      CdsElement element) {

    // Localized to-many elements fall back to LIKE; all other to-many elements use CONTAINS.
    if (element.isLocalized()) {
      like.add(ref);
    } else {
      contains.put(ref, element);
    }
  }

  @Override
  protected void handleRegularElement(
      CdsStructuredType targetType,
      Set<CqnElementRef> like,
      Map<CqnElementRef, CdsElement> contains,
      CqnElementRef ref,
      CdsElement element) {
    // Only entity row types are checked for computed refs; any other structured type sends the ref
    // to CONTAINS.
    if (targetType instanceof CdsEntity e && isComputed(e, ref)) {
      like.add(ref);
    } else {
      contains.put(ref, element);
    }
  }

  private boolean isComputed(CdsEntity targetEntity, CqnElementRef ref) {
    if (Boolean.TRUE.equals(targetEntity.getAnnotationValue("@cds.persistence.exists", false))) {
      logger.debug(
          "The searchable ref {} is treated as 'computed' as the targetEntity {} is annotated with {} and we cannot analyze computed refs.", ref,
          targetEntity, "@cds.persistence.exists");
      return true;
    }
    if (!targetEntity.isView()) {
      return targetEntity.findElement(ref.path()).map(CdsElementDefinition::isCalculated).orElse(false);
    }

    //Further drill down
    final Optional<CqnSelect> targetQuery = targetEntity.query();
    if (targetQuery.isEmpty()) {
      logger.debug("The searchable ref {} is treated as 'computed' as the targetEntity {} is a view with an unsupported query.", ref,
          targetEntity);
      return true;
    }
    final CqnSelect query = targetQuery.get();
    final CqnSource source = query.from();
    if (!source.isRef()) {
      logger.debug(
          "The searchable ref {} is treated as 'computed' as the query {} of the targetEntity {} selects from a source which is not a ref {}.", ref,
          query, targetEntity, source);
      return true;
    }
    // Only the first segment is matched against select-list display names; with no match the ref
    // passes unchanged to the source entity, as for select-all views.
    final String startSegName = ref.firstSegment();
    final Optional<CqnSelectListValue> match = query.items().stream()
        .flatMap(CqnSelectListItem::ofValue)
        .filter(slv -> slv.displayName().equals(startSegName))
        .findFirst();
    if (match.isPresent()) {
      final CqnSelectListValue slv = match.get();
      // A select item that is an expression rather than a ref counts as computed.
      if (!slv.isRef()) {
        return true;
      }
      // Replaces the alias segment with the item's path: item author.name as authorName and ref
      // authorName give author.name.
      ref = concatRefs(slv.asRef(), ref);
    }
    final CqnStructuredTypeRef typeRef = query.ref();
    final CdsEntity sourceEntity = CdsModelUtils.entity(model, typeRef);
    return isComputed(sourceEntity, ref);
  }

  private static CqnElementRef concatRefs(CqnElementRef prefix, CqnElementRef suffix) {
    // Capacity is prefix.size() + suffix.size() - 1 because the suffix's first segment, the alias,
    // is dropped: [author, name] + [authorName] gives 2 + 1 - 1 = 2 segments.
    final int tail = suffix.size();
    final List<CqnReference.Segment> segs = new ArrayList<>(prefix.size() + tail - 1);
    segs.addAll(prefix.segments());
    segs.addAll(suffix.segments().subList(1, tail));
    return ElementRefImpl.elementRef(segs, null, null);
  }

  @Override
  protected String defaultSearchMode() {
    return "localized-association";
  }
}
