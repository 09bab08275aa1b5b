package com.sap.cds.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;

/**
 * Replaces the star, or an empty select list, by refs to the elements of a type that a filter
 * selects.
 */
public final class ElementSelector {

	/**
	 * Selects elements of a type.
	 */
	@FunctionalInterface
	public interface Filter extends Predicate<CdsElement> {
	}

	public static final Filter NON_VIRTUAL = e -> !e.isVirtual();

	public static final Filter NON_VIRTUAL_NON_DRAFT = e -> !e.isVirtual() && DraftUtils.draftElement(e).isEmpty();

	public static final Filter TO_ONE_MANAGED = e -> CdsModelUtils.managedToOne(e.getType());

	private final CdsStructuredType type;
	private final Predicate<CdsElement> filter;
	private final boolean unfoldStructs;

	public ElementSelector(CdsStructuredType type, Predicate<CdsElement> filter) {
		this(type, filter, true);
	}

	/**
	 * @param unfoldStructs true to select the elements of structured elements instead of the
	 *            structured elements
	 */
	public ElementSelector(CdsStructuredType type, Predicate<CdsElement> filter, boolean unfoldStructs) {
		this.type = type;
		this.filter = filter;
		this.unfoldStructs = unfoldStructs;
	}

	/**
	 * @return a copy of the query whose star is replaced by the elements; associations are left
	 *         out, as they are no columns
	 */
	public CqnSelect resolveStar(CqnSelect select) {
		List<CqnSelectListItem> items = select.items();
		// A list without a star is returned as is. An empty list is treated like a lone star.
		if (!items.isEmpty() && items.stream().noneMatch(CqnSelectListItem::isStar)) {
			return select;
		}
		List<CqnSelectListItem> resolved = new ArrayList<>();
		if (items.isEmpty()) {
			elements().forEach(resolved::add);
		} else {
			items.forEach(i -> {
				if (i.isStar()) {
					// Names selected anywhere else in the list, even after the star, are not added
					// twice. Expand items don't count, so an expand and a column of the same name
					// both stay.
					elements().filter(e -> !selected(items, e)).forEach(resolved::add);
				} else {
					resolved.add(i);
				}
			});
		}
		// The query's star positions are kept. Explicit items stay where they were and each star
		// is replaced in place.
		return SelectBuilder.copyShallow(select).columns(resolved);
	}

	private static boolean selected(List<CqnSelectListItem> items, CqnSelectListItem element) {
		String name = element.displayName();
		return items.stream().anyMatch(i -> !i.isStar() && !i.isExpand() && name.equals(i.displayName()));
	}

	private Stream<CqnSelectListItem> elements() {
		return elements(type, new ArrayList<>());
	}

	private Stream<CqnSelectListItem> elements(CdsStructuredType t, List<Segment> prefix) {
		// Associations are left out whatever the filter accepts.
		return t.elements().filter(filter).filter(e -> !e.getType().isAssociation()).flatMap(e -> {
			// Each element gets its own copy of the prefix so sibling paths don't share one list.
			// For example, a structure s with a and b gives refs s.a and s.b.
			List<Segment> path = new ArrayList<>(prefix);
			path.add(RefSegmentImpl.refSegment(e.getName()));
			// Structures nested at any depth are unfolded down to their leaves.
			if (unfoldStructs && e.getType().isStructured()) {
				return elements(e.getType().as(CdsStructuredType.class), path);
			}
			return Stream.of(ElementRefImpl.element(path));
		});
	}

}
