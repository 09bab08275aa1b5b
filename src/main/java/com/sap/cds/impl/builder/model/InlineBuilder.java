/*
 * Describes a select list whose items are relative to a ref and flattens it into ordinary select
 * items by prefixing them with that ref's segments. unfold is the only way to use it, since token
 * throws. Nested inline lists recurse with the longer prefix, while nested expands become new
 * expands over the full path. A star, or an empty item list, is replaced by one ref for each
 * element name that the supplied function returns for the current prefix.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.FunctionCall;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.impl.ExpressionVisitor;
import com.sap.cds.ql.impl.SelectListItemBuilder;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public class InlineBuilder extends SelectList {

	private InlineBuilder(CqnStructuredTypeRef ref) {
		super(ref, Type.INLINE);
	}

	public static InlineBuilder inline(CqnStructuredTypeRef ref) {
		return new InlineBuilder(ref);
	}

	@Override
	public CqnToken token() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Stream<CqnSelectListItem> unfold(Function<List<CqnReference.Segment>, Stream<String>> prefixToAllElements) {
		// A fresh Unfolder for each call keeps results from accumulating across calls.
		Unfolder unfolder = new Unfolder(prefixToAllElements);
		return unfolder.unfolded();
	}

	private final class Unfolder {
		Function<List<CqnReference.Segment>, Stream<String>> prefixToAllElements;
		/**
		 * One list is shared by every recursion level, so the items of nested inlines appear in
		 * their position within the item order.
		 */
		List<CqnSelectListItem> unfoldedList = Lists.newArrayList();

		Unfolder(Function<List<CqnReference.Segment>, Stream<String>> prefixToAllElements) {
			this.prefixToAllElements = prefixToAllElements;
		}

		private void unfoldItems(List<CqnSelectListItem> items, List<CqnReference.Segment> root) {
			// -> early return if no columns or only `*` are selected
			if (items.isEmpty() || (items.size() == 1 && items.get(0) instanceof Star)) {
				unfoldAll(root);
				return;
			}

			for (CqnSelectListItem item : items) {
				if (item instanceof SelectList) {
					SelectList selectList = (SelectList) item;
					// Copying root keeps siblings independent; with root [a] and prefix [b], only
					// this item sees [a, b].
					List<CqnReference.Segment> refObjects = Lists.newArrayList(root);
					refObjects.addAll(selectList.prefix().segments());
					if (selectList.type() == SelectList.Type.INLINE) {
						unfoldItems(selectList.items(), refObjects);
					} else {
						// Only the expand's ref gets the root prefix; its own items are passed on
						// as they are.
						unfoldedList.add(
								ExpandBuilder.expand(StructuredTypeRefImpl.typeRef(refObjects)).select(selectList.items())
						);
					}
				} else {
					CqnToken token = item.token();
					if (Star.isStar(token)) {
						unfoldAll(root);
					} else {
						if (token instanceof CqnElementRef) {
							// For example, root [author] and item ref [name] become [author,
							// name]; sli carries over any alias.
							ElementRef<?> elementRef = ElementRefImpl.element(root, (CqnElementRef) token);
							item = sli(elementRef, item.alias());
						}
						if (token instanceof FunctionCall) {
							// Sets the prefixed arguments on a copy of the call, so the original
							// function item is kept as it is.
							FunctionCall<?> func = (FunctionCall<?>) ExpressionVisitor.copy((CqnValue) token, new Modifier() {});
							// Only refs that are direct arguments get the prefix; any other
							// argument is kept as it is.
							func.args(prefixRefs(func.args(), root));
							item = SelectListItemBuilder.element(func).as(item.alias().orElse(null)).build();
						}
						unfoldedList.add(item);
					}
				}
			}
		}

		private CqnValue[] prefixRefs(List<CqnValue> args, List<CqnReference.Segment> prefix) {
			return args.stream().map(a -> a instanceof CqnElementRef ? ElementRefImpl.element(prefix, (CqnElementRef) a) : a)
					.toArray(l -> new CqnValue[l]);
		}

		private CqnSelectListItem sli(CqnElementRef ref, Optional<String> alias) {
			if (alias.isPresent()) {
				SelectListItemBuilder builder = SelectListItemBuilder.element(ref);
				builder.as(alias.get());
				return builder.build();
			}
			// Without an alias the prefixed ref is itself the item; with one, it is wrapped in a
			// built item that carries the alias.
			return ref;
		}

		private void unfoldAll(List<CqnReference.Segment> prefix) {
			prefixToAllElements.apply(prefix).forEach(e -> {
				List<CqnReference.Segment> refObjects = Lists.newArrayList(prefix);
				refObjects.add(RefSegmentImpl.refSegment(e));
				// Each name becomes one ref made of the prefix plus that name, in the order the
				// stream yields them.
				unfoldedList.add(ElementRefImpl.element(refObjects));
			});
		}

		private Stream<CqnSelectListItem> unfolded() {
			unfoldItems(items(), prefix().segments());
			return unfoldedList.stream();
		}
	}

}
