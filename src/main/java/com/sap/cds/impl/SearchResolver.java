/*
 * Rewrites a select's search expression into a filter: each search term becomes a case-insensitive
 * substring test over the searchable elements, the terms keep their AND, OR and NOT structure, and
 * the result is ANDed into the where clause before the search is cleared. The elements come from
 * the select's own list if it has one, otherwise from the model entity of its root.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.sql.CqnHelper;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.CdsModelUtils;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public class SearchResolver {
	/**
	 * 1 = 0 is used for a term when there are no elements to search, so that term matches no row.
	 */
	private static final CqnPredicate FALSE = LiteralImpl.literal(1).eq(0);
	private final CdsModel model;

	public SearchResolver(CdsModel model) {
		this.model = model;
	}

	/**
	 * Mutates and returns the same select, which must be a SelectBuilder; a select without a
	 * search is returned untouched.
	 */
	public CqnSelect resolve(CqnSelect select) {

		select.search().ifPresent(expression -> {

			// get elements we can search on
			Collection<ElementRef<?>> elements = getSearchableElements(select);

			// build the predicate for substring match
			Optional<CqnPredicate> filter = searchToContains(elements, expression);

			// combine the search predicate with the current where clause and reset the search
			SelectBuilder<?> selectBuilder = (SelectBuilder<?>) select;
			selectBuilder.where(Conjunction.and(select.where(), filter));
			selectBuilder.search((CqnPredicate) null);
		});

		return select;
	}

	private static Optional<CqnPredicate> searchToContains(Collection<ElementRef<?>> elements, CqnPredicate expression) {
		// The stack relies on the visitor reaching child predicates before their parent: each term
		// pushes its test, and each connective or negation replaces its operands with the combined
		// predicate.
		Stack<CqnPredicate> stack = new Stack<>();
		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnSearchPredicate search) {
				stack.push(anyElementContains(search.searchTerm()));
			}

			@Override
			public void visit(CqnConnectivePredicate connective) {
				int n = connective.predicates().size();
				// pop(n) is given the operand count of the connective, so "a OR b" turns two term
				// tests into one OR.
				stack.push(new Connective(connective.operator(), stack.pop(n)));
			}

			@Override
			public void visit(CqnNegation cqnNegation) {
				stack.push(Negation.not(stack.pop()));
			}

			private CqnPredicate anyElementContains(String searchTerm) {
				return elements.stream()
						.map(e -> containsCaseInsensitive(e, searchTerm))
						.collect(Disjunction.or()).orElse(FALSE);
			}
		};
		expression.accept(visitor);
		if(stack.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of(stack.pop());
		}
	}

	private Collection<ElementRef<?>> getSearchableElements(CqnSelect select) {

		// get elements marked for search in column list
		Collection<String> searchableElements = ((SelectBuilder<?>)select).searchableElements();

		if (!searchableElements.isEmpty()) {
			return searchableElements.stream()
					.map(ElementRefImpl::parse)
					.collect(Collectors.toList());
		}

		// get all searchable elements from cds model
		CdsEntity root = CdsModelUtils.entity(model, CqnHelper.root(select));
		return CdsModelUtils.searchableElementRefs(root);
	}

	private static CqnPredicate containsCaseInsensitive(ElementRef<?> element, String searchTerm) {
		// The not-null test comes before lowering; term "Foo" on element name gives name IS NOT
		// NULL AND lower(name) contains lower('Foo').
		return element.isNotNull()
				.and(element.toLower().contains(LiteralImpl.literal(searchTerm).toLower()));
	}
}
