/*
 * Rewrites a select's search predicate into a filter that is moved into the where clause. resolve
 * determines the target type and the searchable elements, then determineSearchMode chooses between
 * a CONTAINS function over those elements and resolveUsingLocalizedViewWithLike. It also decides
 * whether the filter must be wrapped in an EXISTS subquery. For CONTAINS, the boolean search tree
 * is folded into one search string by a visitor working on a stack. Once pushDownSearchToSubquery
 * has run, later resolve calls on the same instance keep only searchable elements that the select
 * itself lists.
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.impl.DraftUtils;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.ListValue;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.jdbc.generic.AbstractSearchResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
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
import com.sap.cds.util.CdsSearchUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HanaSearchResolver extends AbstractSearchResolver {

	private static final Logger logger = LoggerFactory.getLogger(HanaSearchResolver.class);

	/**
	 * Set by pushDownSearchToSubquery and never reset, so it affects every later resolve call on
	 * this instance.
	 */
	private boolean inSubquery = false;

	public HanaSearchResolver(CdsModel cdsModel, Locale locale) {
		super(cdsModel, locale);
	}

	/**
	 * True for the active version, meaning draft-enabled but not the draft view itself.
	 */
	private boolean isActiveEntity(CdsStructuredType targetType) {
		return DraftUtils.isDraftEnabled(targetType) && !DraftUtils.isDraftView(targetType);
	}

	/**
	 * Looks up each ref's element from root and checks the type that declares it. Returns true on
	 * the first match and false for an empty collection.
	 */
	private boolean anyRefIsDeclaredByActiveEntity(CdsStructuredType root, Collection<ElementRef<?>> refs) {
		for (ElementRef<?> ref : refs) {
			CdsStructuredType declaringType = (CdsStructuredType) CdsModelUtils.element(root, ref)
					.getDeclaringType();

			if (isActiveEntity(declaringType)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public CqnSelect resolve(CqnSelect select) {
		// A select without a search is returned unchanged; otherwise it is modified in place and
		// the same instance is returned.
		select.search().ifPresent(search -> {
			CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);

			Collection<ElementRef<?>> searchableRefs = getSearchableElementRefsConsideringIncludeList(select, targetType);
			SearchMode searchMode = determineSearchMode(select, targetType, searchableRefs);

			if (searchMode.isUseContains())
				resolveUsingLocalizedAssociationWithContains(select, search, targetType, searchableRefs, searchMode);
			else
				resolveUsingLocalizedViewWithLike(select, search, targetType, searchableRefs, searchMode.isUseExistsSubquery());
		});
		return select;
	}

	private void resolveUsingLocalizedAssociationWithContains(CqnSelect select, CqnPredicate search, CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs, SearchMode searchMode) {
		if (searchMode.isResolveLocalizedElements()) {
			// add refs to localized elements via the localized association
			searchableRefs = addRefsViaLocalizedAssociation(targetType, searchableRefs);
		}

		CqnPredicate filter = searchToHanaContains(searchableRefs, search);
		// Wrapping is needed when texts come through the localized association, a ref crosses a
		// collection association, or a ref is declared by an active draft entity.
		if (searchMode.isUseExistsSubquery()) {
			filter = pushDownToExistsSubquery(targetType, filter, true);
		}

		CdsSearchUtils.moveSearchToWhere(select, filter);
	}

	private SearchMode determineSearchMode(CqnSelect select, CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {
		boolean languageGiven = locale != null;
		boolean hasLocalizedElements = LocaleUtils.hasLocalizedElements(targetType, searchableRefs);
		boolean unsupportedViewQuery = searchesViewWithUnsupportedQuery(select, searchableRefs);
		boolean isActiveEntityOfDraft = anyRefIsDeclaredByActiveEntity(targetType, searchableRefs);

		boolean useLocalizedAssociationForTextResolution = languageGiven && hasLocalizedElements
				&& allLocalizedElementsAreReachableViaLocalizedAssociation(targetType, searchableRefs);

		boolean useExistsSubQuery = useLocalizedAssociationForTextResolution || anyRefViaCollectionAssociation(targetType, searchableRefs) || isActiveEntityOfDraft;

		// Example: with a locale and localized elements that are not all reachable via the
		// localized association, useContains is false and the LIKE path is taken. A view query
		// flagged as unsupported forces LIKE in every case.
		boolean useContains = (!languageGiven || !hasLocalizedElements || useLocalizedAssociationForTextResolution) && !unsupportedViewQuery;

		// log matrix for debugging purposes
		if (!useContains) {
			logger.info("Search with LIKE over {}'{}' may have a negative performance impact. Activate debug log for more details.",
					useLocalizedAssociationForTextResolution ? "the localized view of " : "", targetType);

			logger.debug("Fallback to search with LIKE over {}'{}'. The following conditions lead to the operation: language: {}, hasLocalizedElements: {}, useLocalizedAssociationForTextResolution: {}, searchesCalculatedFields: {}",
					useLocalizedAssociationForTextResolution ? "the localized view of " : "", targetType, languageGiven, hasLocalizedElements,
					useLocalizedAssociationForTextResolution, unsupportedViewQuery);
		}

		return SearchMode.of(useContains, useExistsSubQuery, languageGiven);
	}

	@Override
	public void pushDownSearchToSubquery(CqnSelect select, CqnSelect subquery) {
		// Both searches are AND-combined into the subquery and cleared from the outer select. If
		// neither select has a search, the subquery gets the TRUE literal.
		inSubquery = true;
		CqnPredicate merged = Conjunction.and(subquery.asSelect().search(), select.search()).orElse(CqnBoolLiteral.TRUE);
		((SelectBuilder) subquery.asSelect()).search(merged);
		((SelectBuilder) select).search((CqnPredicate) null);
	}

	/**
	 * Walks down the chain of views. It returns true if a view selects a searched name from a
	 * non-reference expression, or if a view's source is not a plain reference. It returns false
	 * once it reaches an entity without a query.
	 */
	private boolean searchesViewWithUnsupportedQuery(CqnSelect select, Collection<? extends CqnElementRef> searchableRefs) {
		CdsEntity entity = CdsModelUtils.entity(model, select.ref());
		if (!entity.query().isPresent())
			return false;

		Set<String> searchableRefNames = searchableRefs.stream().map(CqnSelectListValue::displayName).collect(Collectors.toSet());
		CqnSelect entityQuery = entity.query().orElseThrow(() -> new IllegalStateException("query cannot be empty. it was checked before."));

		Collection<CqnSelectListValue> localSearchableValues = entityQuery.items().stream()
			.filter(CqnSelectListItem::isValue)
			.map(CqnSelectListItem::asValue)
			.filter(slv -> searchableRefNames.contains(slv.displayName()))
			.collect(Collectors.toList());

		boolean searchesCalculatedField = localSearchableValues.stream().anyMatch(slv -> !slv.value().isRef());

		if (searchesCalculatedField)
			return true;

		// Searched names are replaced by the refs the view maps them from, so the next level
		// matches on the underlying element names.
		if (!localSearchableValues.isEmpty())
			searchableRefs = localSearchableValues.stream().map(slv -> slv.value().asRef()).collect(Collectors.toList());

		// Reached when the source is, for example, a join or a subquery.
		if (!entityQuery.from().isRef())
			return true;

		return searchesViewWithUnsupportedQuery(entityQuery, searchableRefs);
	}

	private Collection<ElementRef<?>> getSearchableElementRefsConsideringIncludeList(CqnSelect select, CdsStructuredType targetType) {
		Collection<ElementRef<?>> searchableRefs;
		if (inSubquery) {
			// Keeps a searchable element only if its last path segment is also selected by a
			// reference item of this select.
			Set<String> including = select.items().stream().flatMap(CqnSelectListItem::ofRef).map(CqnReference::lastSegment).collect(Collectors.toSet());
			searchableRefs = CdsSearchUtils.getSearchableElements(select, targetType).stream().filter(elementRef -> including.contains(elementRef.lastSegment())).collect(Collectors.toList());
		} else {
			searchableRefs = CdsSearchUtils.getSearchableElements(select, targetType);
		}
		return searchableRefs;
	}

	private CqnPredicate searchToHanaContains(Collection<ElementRef<?>> searchableRefs, CqnPredicate expression) {
		// With nothing to search, the filter is the FALSE literal and no row matches.
		if (searchableRefs.isEmpty()) {
			return CqnBoolLiteral.FALSE;
		}
		
		CqnValue refs = ListValue.of(searchableRefs);
		// The predicate is simplified first, so the visitor sees a reduced tree.
		CqnValue searchExpression = cqnSearchPredicateToHanaContainsSearchString(CqnStatementUtils.simplifyPredicate(expression));

		return CQL.booleanFunc("CONTAINS", Arrays.asList(refs, searchExpression));
	}

	/**
	 * The stack relies on operands being visited before their connective. Each term pushes one
	 * string, and a connective or negation pops its operands and pushes the combined result, so
	 * one string remains at the end.
	 */
	private CqnValue cqnSearchPredicateToHanaContainsSearchString(CqnPredicate expression) {
		Stack<String> stack = new Stack<String>();

		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnSearchPredicate search) {
				String searchTerm = search.searchTerm();

				// Example: the term red car becomes *"red car"* and the term car becomes *car*.
				// Because of trim, blanks only at the ends do not cause quoting.
				if (searchTerm.trim().contains(" ")) {
					// phrase containing blanks is quoted, prefixed and suffixed
					stack.push("*\"" + searchTerm + "\"*");
				} else {
					// search not quoted but prefixed and suffixed
					stack.push("*" + searchTerm + "*");
				}
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {

				int n = connective.predicates().size();
				String delimiter = (connective.operator() == CqnConnectivePredicate.Operator.AND ? " " : " OR ");

				// Pops exactly as many strings as the connective has operands. AND joins them with
				// a single blank and any other operator with OR.
				stack.push(String.join(delimiter, stack.pop(n)));
			}

			@Override
			public void visit(CqnNegation cqnNegation) {
				// Example: NOT car, with car already pushed as *car*, becomes -*car*.
				stack.push("-" + stack.pop());
			}
		};

		expression.accept(visitor);

		// An empty stack means the tree held no search term.
		if (stack.isEmpty())
			throw new IllegalStateException("the search term stack must not be empty!");
		else
			return CQL.val(stack.pop());
	}

}
