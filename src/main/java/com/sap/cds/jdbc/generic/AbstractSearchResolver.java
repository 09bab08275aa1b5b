/*
 * Turns the free-text search of a CqnSelect into an ordinary filter in its where clause. The
 * public resolve finds the target type and its searchable element refs, then hands them to the
 * subclass hook. That hook chooses between searching through localized views and adding refs
 * through each element's "localized" association. The helpers detect localized, aliased or to-many
 * refs and, when needed, wrap the filter in a key IN subquery, so matches on associated rows
 * select parent rows without duplicating them. Term matching and localized search mode come from
 * the data store configuration.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.impl.CqnLogger;
import com.sap.cds.impl.builder.model.InSubquery;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.jdbc.spi.SearchResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsSearchUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for search resolvers that move the search expression of a select into its where clause.
 */
public abstract class AbstractSearchResolver implements SearchResolver {

	private static final String LOCALIZED = "localized";

	private static final Logger logger = LoggerFactory.getLogger(AbstractSearchResolver.class);
	private final CqnLogger cqnLogger;

	protected final DataStoreConfiguration config;
	protected final CdsModel model;
	protected final Locale locale;

	protected AbstractSearchResolver(DataStoreConfiguration config, CdsModel cdsModel, Locale locale) {
		this.cqnLogger = new CqnLogger(logger, config);
		this.config = config;
		this.model = cdsModel;
		this.locale = locale;
	}

	/**
	 * Any configured value other than "substring", which is the default, selects EXACT matching.
	 */
	protected CdsSearchUtils.TermMatching termMatchingMode() {
		String termMatchingConfig = config.getProperty("cds.sql.search.termMatching", "substring");
		return "substring".equals(termMatchingConfig) ? CdsSearchUtils.TermMatching.SUBSTRING
				: CdsSearchUtils.TermMatching.EXACT;
	}

	@Override
	public CqnSelect resolve(CqnSelect select) {
		// A select without search is returned unchanged; otherwise the same instance is modified
		// in place and returned.
		select.search().ifPresent(search -> {
			if (cqnLogger.isDebugEnabled()) {
				cqnLogger.debug("Resolving search for statement {}", select);
			}
			CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);
			Collection<CqnElementRef> searchableRefs = CdsSearchUtils.getSearchableElements(select, targetType);

			resolve(select, search, targetType, searchableRefs);
			if (cqnLogger.isDebugEnabled()) {
				cqnLogger.debug("Finished resolution of search: {}", select);
			}
		});
		return select;
	}

	protected abstract void resolve(CqnSelect select, CqnPredicate search, CdsStructuredType targetType, Collection<CqnElementRef> searchableRefs);

	protected static CqnPredicate wrapIntoInSubquery(CdsEntity target, CqnPredicate search, boolean ignoreLocalizedViews) {
		// The same sorted key list is used for the IN tuple and for the subquery columns, so the
		// two always line up.
		List<ElementRef<Object>> keys = CdsModelUtils.concreteKeyNames(target).stream().sorted().map(CQL::get).toList();
		Select<?> subquery = Select.from(target).columns(keys).where(search);
		if (ignoreLocalizedViews)
			subquery.hint("ignoreLocalizedViews", true);
		subquery.hint("ignoreDraftSubqueries", true);
		// The result has the form (k1, k2) IN (SELECT k1, k2 FROM target WHERE search), with draft
		// subqueries always ignored.
		return InSubquery.in(CQL.list(keys), subquery);
	}

	protected static boolean anyRefViaCollectionAssociation(CdsStructuredType root, Collection<CqnElementRef> refs) {
		for (CqnElementRef ref : refs) {
			List<? extends CqnReference.Segment> segments = ref.segments();
			// One-segment refs are plain elements and never count. For a ref like items.title the
			// prefix items is tested, and the first ref with a to-many step returns true.
			if (segments.size() > 1) {
				List<? extends CqnReference.Segment> prefix = segments.subList(0, segments.size() - 1);
				if (!CqnStatementUtils.isToOnePath(root, prefix))
					return true;
			}
		}
		return false;
	}

	protected static boolean navigatesToManyAssoc(CdsStructuredType root, CqnElementRef ref) {
		List<? extends CqnReference.Segment> segments = ref.segments();
		// Unlike the check above, single-segment refs are not skipped; their empty prefix is
		// passed to isToOnePath.
		List<? extends CqnReference.Segment> prefix = segments.subList(0, segments.size() - 1);
		return !CqnStatementUtils.isToOnePath(root, prefix);
	}

	protected static CqnPredicate pushDownToExistsSubquery(CdsStructuredType targetType, CqnPredicate filter, boolean ignoreLocalizedViews) {
		// A filter that is already FALSE matches nothing, so it needs no subquery.
		if (filter == CqnBoolLiteral.FALSE) {
		    return CqnBoolLiteral.FALSE;
		}
		// The subquery selects from the target, so only entities are accepted.
		if (!(targetType instanceof CdsEntity targetEntity)) {
			throw new UnsupportedOperationException("A path expression used in search must originate from an entity");
		}
		filter = AbstractSearchResolver.wrapIntoInSubquery(targetEntity, filter, ignoreLocalizedViews);
		return filter;
	}

	protected boolean allLocalizedElementsAreReachableViaLocalizedAssociation(CdsStructuredType targetType,
			Collection<CqnElementRef> searchableRefs, Collection<CqnElementRef> badRefs) {
		// Collected into a set, so each offending ref is logged and reported once.
		Collection<CqnElementRef> notReachableViaLocalizedRefs = searchableRefs.stream()
				.filter(ref -> localizedButNotReachableViaLocalizedRef(targetType, ref))
				.collect(Collectors.toSet());
		if (!notReachableViaLocalizedRefs.isEmpty()) {
			logger.warn("Detected one or more localized elements in entity/view {} that is not reachable corresponding" +
						  " 'localized' association: {}. Search will fall back to LIKE and localized views.",
						  targetType, notReachableViaLocalizedRefs);
			// badRefs is an output parameter that receives the refs that forced the fallback.
			badRefs.addAll(notReachableViaLocalizedRefs);
			return false;
		}
		else {
			return true;
		}
	}

	private static boolean localizedButNotReachableViaLocalizedRef(CdsStructuredType targetType, CqnElementRef ref) {
		CdsElement element = CdsModelUtils.element(targetType, ref);
		if(!element.isLocalized()) {
			return false;
		}
		return !isReachableViaLocalizedAssoc(element);
	}

	protected static boolean isReachableViaLocalizedAssoc(CdsElement element) {
		// Reachable means the declaring type has an association named "localized" whose target has
		// an element with the same name.
		Optional<CdsElement> localizedAssoc = element.getDeclaringType().as(CdsStructuredType.class).findAssociation("localized");
		if (localizedAssoc.isEmpty()) {
			return false;
		}
		CdsEntity texts = localizedAssoc.get().getType().as(CdsAssociationType.class).getTarget();
		return texts.findElement(element.getName()).isPresent();
	}

	public List<CqnElementRef> addRefsViaLocalizedAssociation(CdsStructuredType targetType,
			Collection<CqnElementRef> _searchableRefs) {
				
		// The original refs stay first, and a localized variant is appended for each localized
		// one. For example, title adds localized.title and author.name adds author.localized.name.
		List<CqnElementRef> allSearchableRefs = new ArrayList<>(_searchableRefs);

		_searchableRefs.stream()
			.filter(ref -> CdsModelUtils.element(targetType, ref).isLocalized())
			.map(this::localizedRef)
			.forEach(allSearchableRefs::add);
		// Deduplication keeps the first ref per path, so a ref already written through "localized"
		// is not added twice.
		return deduplicate(allSearchableRefs);
	}

	protected CqnElementRef localizedRef(CqnElementRef ref) {
    	List<CqnReference.Segment> searchSegments = new LinkedList<>(ref.segments());
		// Inserts the segment before the last one; for a one-segment ref the insertion index is 0.
		searchSegments.add(searchSegments.size() - 1, CQL.refSegment(LOCALIZED));
		return CQL.get(searchSegments);
	}

	protected boolean hasAliasedLocalizedElementsInView(CdsStructuredType targetType, Collection<CqnElementRef> searchableRefs, Collection<CqnElementRef> badRefs) {
		if (!(targetType instanceof CdsEntity)) {
			return false;
		}
		Optional<CqnSelect> query = ((CdsEntity) targetType).query();
		// Only an entity with a defining query, that is a view, can alias elements.
		if(query.isPresent()) {
			// check for any aliased and localized element which is searchable
			Set<CqnElementRef> aliasedLocalizedElement = query.get().items().stream()
				.filter(i -> i.isRef() && i.asValue().alias().isPresent())
				.filter(i -> isSearchable(i, searchableRefs))
				.filter(i -> CdsModelUtils.findElement(targetType, i.asValue().value().asRef()).isPresent())
				.filter(i -> isElementBehindRefLocalized(i, targetType))
				.map(i -> i.asValue().value().asRef())
				.peek(i -> logger.debug("found aliased localized element {} in {} that consequently cannot be rendered with CONTAINS.", i, targetType))
				.collect(Collectors.toSet());
			// The matches are view select items that are aliased refs, share a display name with a
			// searchable ref, resolve in the target type and are localized. Their refs are
			// reported in badRefs.
			if (!aliasedLocalizedElement.isEmpty()) {
				badRefs.addAll(aliasedLocalizedElement);
				return true;
			}
		}
		return false;
	}

	private boolean isElementBehindRefLocalized(CqnSelectListItem sli, CdsStructuredType targetType) {
		CdsElement element = CdsModelUtils.element(targetType, sli.asRef());
		return element.isLocalized();
	}

	protected boolean isSearchable(CqnSelectListItem sli, Collection<CqnElementRef> searchableRefs) {
		// Matching is by display name only, not by full path.
		return searchableRefs
			.stream()
			.anyMatch(s -> s.asValue().displayName().equals(sli.asValue().displayName()));
	}

	private List<CqnElementRef> deduplicate(List<CqnElementRef> allSearchableRefs) {
		// HashSet.add returns false for a repeated path, so the filter keeps the first occurrence
		// of each path in list order.
		Set<String> paths = new HashSet<>(allSearchableRefs.size());
	    return allSearchableRefs
	    		.stream()
	    		.filter(r -> paths.add(r.path()))
	    		.collect(Collectors.toList());
	}

	protected void resolveUsingLocalizedView(CqnSelect select, CqnPredicate expression, CdsStructuredType targetType,
			Collection<CqnElementRef> searchableRefs) {
		CdsSearchUtils.TermMatching matchingMode = termMatchingMode();
		CqnPredicate filter = CdsSearchUtils.resolveSearchPredicate(searchableRefs, expression, matchingMode);
		// The given refs are searched as they are, and a subquery is added only when some ref
		// crosses a to-many association. Localized views are not suppressed in that subquery.
		if (AbstractSearchResolver.anyRefViaCollectionAssociation(targetType, searchableRefs)) {
			filter = AbstractSearchResolver.pushDownToExistsSubquery(targetType, filter, false);
		}
		CdsSearchUtils.moveSearchToWhere(select, filter);
	}

	protected void resolveUsingLocalizedAssociation(CqnSelect select, CqnPredicate expression, CdsStructuredType targetType,
			Collection<CqnElementRef> searchableRefs) {
		List<CqnElementRef> allSearchableRefs = addRefsViaLocalizedAssociation(targetType, searchableRefs);
		CdsSearchUtils.TermMatching matchingMode = termMatchingMode();
		CqnPredicate filter = CdsSearchUtils.resolveSearchPredicate(allSearchableRefs, expression, matchingMode);
		// Always wrapped in the IN subquery with localized views ignored, because localized texts
		// are reached through the added localized refs instead.
		filter = AbstractSearchResolver.pushDownToExistsSubquery(targetType, filter, true);
		CdsSearchUtils.moveSearchToWhere(select, filter);
	}

	protected boolean searchLocalizedView(CdsStructuredType targetType) {
		String configuredLocalizedSearchMode = config
				.getProperty("cds.sql.search.localized", "association");
		// An annotation on the target overrides the configured mode, which defaults to
		// "association". Any value ending in "view" selects localized views, and every other value
		// selects the association approach.
		String searchMode = targetType.getAnnotationValue("@cds.sql.search.mode", configuredLocalizedSearchMode);
		return searchMode.endsWith("view");
	}
}
