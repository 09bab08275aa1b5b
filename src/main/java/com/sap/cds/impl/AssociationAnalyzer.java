package com.sap.cds.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.builder.ExpressionBuilder;
import com.sap.cds.impl.parser.token.CqnPlainImpl;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPlain;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnToken;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

/**
 * Gives the condition that joins the target of an association to its source. Refs starting with
 * the association's name are elements of the target; the others are elements of the source.
 */
public class AssociationAnalyzer {

	/**
	 * A managed association joins on its foreign keys, <code>author.ID = author_ID</code>; in an
	 * on-condition a comparison of a backlink with <code>$self</code> is replaced by the comparison
	 * of the backlink's foreign keys with the keys of the source.
	 */
	public CqnPredicate getOnCondition(CdsElement association) {
		CdsAssociationType type = association.getType();
		String name = association.getName();
		List<CqnToken> tokens = new ArrayList<>();
		// A managed association has no on-condition and joins on its foreign keys.
		if (type.onCondition().isEmpty()) {
			mappingElements(association).forEach(m -> {
				// "and" goes only between comparisons, so a single key gives one bare comparison.
				if (!tokens.isEmpty()) {
					tokens.add(CqnPlainImpl.plain("and"));
				}
				// The name prefix makes the left side an element of the target; the alias is the
				// foreign key in the source.
				tokens.add(ElementRefImpl.element(name, m.element().getName()));
				tokens.add(CqnPlainImpl.plain("="));
				tokens.add(ElementRefImpl.element(m.alias()));
			});
			return ExpressionBuilder.create(tokens).predicate();
		}
		// The on-condition is copied token by token, except comparisons with $self, which are
		// replaced as a whole.
		List<CqnToken> on = type.onCondition().get().tokens().toList();
		for (int i = 0; i < on.size(); i++) {
			// Looks at three tokens at a time; the bound keeps i + 2 inside the list.
			if (i + 2 < on.size() && isPlain(on.get(i + 1), "=") && selfComparison(on.get(i), on.get(i + 2))) {
				// $self may stand on either side of "="; the other side is the backlink.
				CqnElementRef backlink = (CqnElementRef) (isSelf(on.get(i)) ? on.get(i + 2) : on.get(i));
				tokens.addAll(backlinkCondition(type.getTarget(), backlink));
				// Skips the "=" and the other operand, already replaced.
				i += 2;
			} else {
				tokens.add(on.get(i));
			}
		}
		return ExpressionBuilder.create(tokens).predicate();
	}

	private static List<CqnToken> backlinkCondition(CdsStructuredType target, CqnElementRef backlink) {
		// The last segment names the association in the target that points back to the source;
		// books.author = $self becomes (books.author_ID = ID).
		CdsElement assoc = target.getElement(backlink.lastSegment());
		List<CqnToken> tokens = new ArrayList<>();
		// The parentheses keep the joined comparisons together when the on-condition has "or"
		// around them.
		tokens.add(CqnPlainImpl.plain("("));
		mappingElements(assoc).forEach(m -> {
			// More than one token, because the opening parenthesis is already in the list.
			if (tokens.size() > 1) {
				tokens.add(CqnPlainImpl.plain("and"));
			}
			tokens.add(ElementRefImpl.element(backlink.firstSegment(), m.alias()));
			tokens.add(CqnPlainImpl.plain("="));
			tokens.add(ElementRefImpl.element(m.element().getName()));
		});
		tokens.add(CqnPlainImpl.plain(")"));
		return tokens;
	}

	private static boolean selfComparison(CqnToken a, CqnToken b) {
		return (isSelf(a) && b instanceof CqnElementRef) || (isSelf(b) && a instanceof CqnElementRef);
	}

	private static boolean isSelf(CqnToken t) {
		// Only the bare $self counts; a ref such as $self.ID is kept as it is.
		return t instanceof CqnElementRef r && r.size() == 1 && "$self".equals(r.firstSegment());
	}

	private static boolean isPlain(CqnToken token, String text) {
		return token instanceof CqnPlain p && p.plain().equals(text);
	}

	/**
	 * @return the keys of the target of a managed association, each with the name of the foreign
	 *         key element that holds it in the source, such as ID and author_ID
	 */
	public static Stream<MappingElement> mappingElements(CdsElement association) {
		CdsAssociationType type = association.getType();
		// The path starts with the association name, which subList drops to find the target
		// element; joining with "_" turns author and ID into author_ID.
		return CdsModelUtils.assocKeyPaths(association).map(path -> new MappingElement(
				CdsModelUtils.element(type.getTarget(), path.subList(1, path.size()).stream()
						.map(com.sap.cds.impl.parser.token.RefSegmentImpl::refSegment).toList()),
				String.join("_", path)));
	}

	/**
	 * A key element of the target and the name of its foreign key in the source.
	 */
	public record MappingElement(CdsElement element, String alias) {
	}

}
