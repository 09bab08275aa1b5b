/*
 * Rewrites the search predicate of a CQN select into a WHERE filter, either as a CONTAINS function
 * over the searchable elements or as a LIKE fallback on the localized view. determineSearchMode
 * picks the path from the session locale, localized elements, draft activity, collection
 * associations and the shape of any view query behind the target. The CONTAINS path may add refs
 * reached through the localized association and wrap the filter in an exists subquery. The
 * inSubquery flag, set by pushDownSearchToSubquery, later narrows searchable elements to those the
 * select lists.
 */
package com.sap.cds.impl.jdbc.hana;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.AbstractSearchResolver;
import com.sap.cds.impl.SearchResolver;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaSearchResolver extends AbstractSearchResolver implements SearchResolver {

	private static final Logger logger = LoggerFactory.getLogger(HanaSearchResolver.class);

	private final CdsModel model;
	/**
	 * Stays null with the model-only constructor, in which case determineSearchMode treats the
	 * language as not given.
	 */
	private Supplier<SessionContext> sessionContextSupplier;

	/** if this is set we are NOT on the top level select anymore */
	private boolean inSubquery = false;

	public HanaSearchResolver(CdsModel model) {
		this.model = model;
	}

	public HanaSearchResolver(CdsModel model, Supplier<SessionContext> sessionContextSupplier) {
		this(model);
		this.sessionContextSupplier = sessionContextSupplier;
	}

	/**
	 * True only for the active side of a draft-enabled type: draft-enabled but not the draft view
	 * itself.
	 */
	private boolean isActiveEntity(CdsStructuredType targetType) {
		return DraftUtils.isDraftEnabled(targetType) && !DraftUtils.isDraftView(targetType);
	}

	/**
	 * Returns true at the first ref whose element is declared by such an active entity; an empty
	 * collection yields false.
	 */
	private boolean anyRefIsDeclaredByActiveEntity(CdsStructuredType root, Collection<ElementRef<?>> refs) {
		for (ElementRef<?> ref : refs) {
			CdsStructuredType declaringType = (CdsStructuredType) CdsModelUtils.element(root, ref).getDeclaringType();
			if (isActiveEntity(declaringType)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * In following situation we have to push down the search predicate to the text entity:
	 *
	 * 1) AS SELECT FROM :
	 * 	 - Entity has a text association to the text entity and
	 * 	 - an (1..n) association
	 *
	 * 2) AS PROJECTION ON :
	 * 	 - the localized elements belong to the text entity
	 *
	 * 3) must support draft
	 */
	@Override
	public CqnSelect resolve(CqnSelect select) {
		// Without a search the select is left as it is; either way the same select object is
		// returned. Refs and mode are computed once and handed to exactly one rewrite path.
		select.search().ifPresent(search -> {
			CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);

			Collection<ElementRef<?>> searchableRefs = getSearchableElementRefsConsideringIncludeList(select, targetType);

			SearchMode searchMode = determineSearchMode(select, targetType, searchableRefs);
			if (searchMode.isUseContains()) {
				resolveUsingLocalizedAssociationWithContains(select, search, targetType, searchableRefs, searchMode);
			} else {
				resolveUsingLocalizedViewWithLike(select, search, targetType, searchableRefs, searchMode.isUseExistsSubquery());
			}
		});

		return select;
	}

	private void resolveUsingLocalizedAssociationWithContains(CqnSelect select, CqnPredicate search, CdsStructuredType targetType,
			Collection<ElementRef<?>> searchableRefs, SearchMode searchMode) {
		// Localized refs are added before the CONTAINS predicate is built so they become search
		// columns; only the finished filter is then wrapped in the exists subquery and moved into
		// the where clause.
		if (searchMode.isResolveLocalizedElements()) {
			searchableRefs = addRefsViaLocalizedAssociation(targetType, searchableRefs);
		}
		CqnPredicate filter = searchToHanaContains(searchableRefs, search);
		if (searchMode.isUseExistsSubquery()) {
			filter = pushDownToExistsSubquery(targetType, filter, true);
		}
		moveSearchToWhere(select, filter);
	}

	/**
	 * With a locale and localized elements whose texts are all reached by an association with no
	 * aliases, the localized association is used, so CONTAINS and an exists subquery are chosen.
	 * With a locale and localized elements but no such association, LIKE is used. Without a
	 * locale, CONTAINS is used unless the view query is unsupported, which forces LIKE in every
	 * case.
	 */
	private SearchMode determineSearchMode(CqnSelect select, CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {
		boolean languageGiven = null != sessionContextSupplier && sessionContextSupplier.get().getLocale() != null;
		boolean hasLocalizedElements = LocaleUtils.hasLocalizedElements(targetType, searchableRefs);
		boolean unsupportedViewQuery = searchesViewWithUnsupportedQuery(select, searchableRefs);

		boolean isActiveEntityOfDraft = anyRefIsDeclaredByActiveEntity(targetType, searchableRefs);

		boolean hasAliasedLocalizedElementsBehindAssociation = hasAliasedLocalizedElementsInView(targetType, searchableRefs);

		boolean useLocalizedAssociationForTextResolution = languageGiven && hasLocalizedElements
				&& allLocalizedElementsHaveAssociationToTexts(targetType, searchableRefs) && !hasAliasedLocalizedElementsBehindAssociation;
		// An exists subquery is also required when any ref passes a collection association or
		// belongs to the active draft entity.
		boolean useExistsSubQuery = useLocalizedAssociationForTextResolution
				|| anyRefViaCollectionAssociation(targetType, searchableRefs) || isActiveEntityOfDraft;

		boolean useContains = (!(languageGiven && hasLocalizedElements) || useLocalizedAssociationForTextResolution) && !unsupportedViewQuery;

		if (!useContains) {
			logger.info(
					"Search with LIKE over {}'{}' may have a negative performance impact. Activate debug log for more details.",
					useLocalizedAssociationForTextResolution ? "the localized view of " : "",
					targetType);

			logger.debug(
					"Fallback to search with LIKE over {}'{}'. The following conditions lead to the operation: " +
							"language: {}, hasLocalizedElements: {}, useLocalizedAssociationForTextResolution: {}, searchesCalculatedFields: {}",
					useLocalizedAssociationForTextResolution ? "the localized view of " : "",
					targetType,
					languageGiven,
					hasLocalizedElements,
					useLocalizedAssociationForTextResolution,
					unsupportedViewQuery);
		}

		return SearchMode.of(useContains, useExistsSubQuery, languageGiven);
	}

	@Override
	public void pushDownSearchToSubquery(CqnSelect select, CqnSelect subquery) {
		// The flag is never reset, so every later resolve call on this instance keeps only
		// searchable refs named in the select list.
		inSubquery = true;

		// The subquery's own search and the outer one are joined with AND, TRUE is used when both
		// are absent, and the outer search is then cleared so it applies only inside the subquery.
		CqnPredicate merged = Conjunction.and(subquery.asSelect().search(), select.search()).orElse(CqnBoolLiteral.TRUE);
		((SelectBuilder<?>) subquery.asSelect()).search(merged);

		((SelectBuilder<?>) select).search((CqnPredicate) null);
	}

	/**
	 * Follows a chain of view queries: true once a searched name maps to a non-ref expression in a
	 * view's select list, or a view selects from something other than a ref; false when an entity
	 * without a query is reached. Matched names are replaced by their source refs at each level,
	 * so an item name aliased as title is followed as name.
	 */
	private boolean searchesViewWithUnsupportedQuery(CqnSelect select, Collection<? extends CqnElementRef> searchableRefs) {
		CdsEntity entity = CdsModelUtils.entity(model, select.ref());

		if (!entity.query().isPresent()) {
			return false;
		}

		Set<String> searchableRefNames = searchableRefs.stream().map(CqnSelectListValue::displayName).collect(Collectors.toSet());

		CqnSelect entityQuery = entity.query().orElseThrow(() -> new IllegalStateException("query cannot be empty. it was checked before."));
		Collection<CqnSelectListValue> localSearchableValues = entityQuery.items().stream().filter(CqnSelectListItem::isValue)
				.map(CqnSelectListItem::asValue).filter(slv -> searchableRefNames.contains(slv.displayName())).collect(Collectors.toList());

		boolean searchesCalculatedField = localSearchableValues.stream().anyMatch(slv -> !slv.value().isRef());
		if (searchesCalculatedField) {
			return true;
		}

		if (!localSearchableValues.isEmpty()) {
			searchableRefs = localSearchableValues.stream().map(slv -> slv.value().asRef()).collect(Collectors.toList());
		}

		if (!entityQuery.from().isRef()) {
			return true;
		}

		return searchesViewWithUnsupportedQuery(entityQuery, searchableRefs);
	}

	private Collection<ElementRef<?>> getSearchableElementRefsConsideringIncludeList(CqnSelect select, CdsStructuredType targetType) {
		Collection<ElementRef<?>> searchableRefs;
		// Example: a subquery selecting name and price * 2 gives including = {name}, so only
		// searchable elements whose last segment is name remain.
		if (inSubquery) {
			Set<String> including = select.items().stream().filter(CqnSelectListItem::isValue).map(item -> item.asValue().value())
					.filter(CqnValue::isRef).map(val -> val.asRef().lastSegment()).collect(Collectors.toSet());
			searchableRefs = getSearchableElements(select, targetType).stream()
					.filter(elementRef -> including.contains(elementRef.lastSegment())).collect(Collectors.toList());
		} else {
			searchableRefs = getSearchableElements(select, targetType);
		}
		return searchableRefs;
	}

	private CqnPredicate searchToHanaContains(Collection<ElementRef<?>> searchableRefs, CqnPredicate expression) {
		// With no searchable element nothing can match, so the filter becomes FALSE rather than a
		// CONTAINS over an empty column list.
		if (searchableRefs.isEmpty()) {
			return CqnBoolLiteral.FALSE;
		}
		CqnValue refs = ListValue.of(searchableRefs);
		CqnValue searchExpression = cqnSearchPredicateToHanaContainsSearchString(CqnStatementUtils.simplifyPredicate(expression));
		return CQL.booleanFunc("CONTAINS", Arrays.asList(refs, searchExpression));
	}

	/**
	 * Builds the search string bottom-up on a stack: each term pushes one entry, a connective pops
	 * one entry per operand and pushes them joined by a space for AND or by OR, and a negation
	 * prefixes its entry with a minus. Example: NOT on the term red car gives -*"red car"*,
	 * because a term with an inner space is quoted inside the wildcards.
	 */
	private CqnValue cqnSearchPredicateToHanaContainsSearchString(CqnPredicate expression) {
		Stack<String> stack = new Stack<>();
		CqnVisitor visitor = new CqnVisitor() {

			@Override
			public void visit(CqnSearchPredicate search) {
				String searchTerm = search.searchTerm();
				if (searchTerm.trim().contains(" ")) {
					stack.push("*\"" + searchTerm + "\"*");
				} else {
					stack.push("*" + searchTerm + "*");
				}
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {
				int n = connective.predicates().size();
				String delimiter = connective.operator() == CqnConnectivePredicate.Operator.AND ? " " : " OR ";
				stack.push(String.join(delimiter, stack.pop(n)));
			}

			@Override
			public void visit(CqnNegation cqnNegation) {
				stack.push("-" + stack.pop());
			}
		};
		expression.accept(visitor);

		if (stack.isEmpty()) {
			throw new IllegalStateException("the search term stack must not be empty!");
		}

		return CQL.val(stack.pop());
	}
}
