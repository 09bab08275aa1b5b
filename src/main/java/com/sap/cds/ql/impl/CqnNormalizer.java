package com.sap.cds.ql.impl;

import com.sap.cds.impl.Context;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnFilterableStatement;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.ElementSelector;

/**
 * Brings a query into the form the SQL builders expect: a copy whose select list names the
 * columns, with the star and inline items resolved, the key ref <code>$key</code> replaced by the
 * key element and the constant draft elements of active entities replaced by their values.
 */
public class CqnNormalizer {

	private final Context context;

	public CqnNormalizer(Context context) {
		this.context = context;
	}

	/**
	 * Takes the target type from the model, so the select's ref must resolve in it.
	 */
	public CqnSelect normalize(CqnSelect select) {
		return normalizeSubquery(select, CqnStatementUtils.targetType(context.getCdsModel(), select));
	}

	/**
	 * @return a copy of the update or delete with <code>$key</code> replaced by the key element;
	 *         on an active entity, with the draft elements replaced by their values in the where
	 *         and left out of the data
	 */
	@SuppressWarnings("unchecked")
	public <S extends CqnStatement> S normalize(S statement) {
		// The entity is needed both for the $key resolution and for the draft checks below.
		CdsEntity entity = CdsModelUtils.entity(context.getCdsModel(), statement.ref());
		// Works on a copy; $key is replaced during copying.
		S copy = ExpressionVisitor.copy(statement, keyResolver(entity));
		// Only updates carry data to strip. On an active entity, keys that name draft elements are
		// removed from each entry.
		if (copy.isUpdate() && DraftUtils.isActive(entity)) {
			copy.asUpdate().entries().forEach(e -> e.keySet().removeIf(k -> DraftUtils.draftElement(k).isPresent()));
		}
		// Only filterable statements get their draft elements resolved; any other statement is
		// returned as copied.
		return copy instanceof CqnFilterableStatement filterable
				? (S) DraftUtils.resolveDraftElements(context.getCdsModel(), entity, filterable)
				: copy;
	}

	public CqnSelect normalizeSubquery(CqnSelect select, CdsStructuredType targetType) {
		// $key is replaced while copying, so match normalization and star resolution already see
		// the key element.
		SelectBuilder<?> copy = new MatchPredicateNormalizer(context.getCdsModel(), targetType)
				.normalize(SelectBuilder.copy(select, keyResolver(targetType)));
		// The star is replaced by the non-virtual elements only.
		CqnSelect normalized = new ElementSelector(targetType, ElementSelector.NON_VIRTUAL).resolveStar(copy);
		// Inline items are unfolded only for entities. The result of resolveStar is cast to
		// SelectBuilder, so it must be one.
		if (targetType instanceof CdsEntity entity) {
			CqnStatementUtils.unfoldInline((SelectBuilder<?>) normalized, entity);
		}
		return DraftUtils.resolveConstantElements(context.getCdsModel(), normalized);
	}

	private static Modifier keyResolver(CdsStructuredType targetType) {
		return new Modifier() {
			@Override
			public CqnValue ref(CqnElementRef ref) {
				// Only the bare single-segment $key is replaced; paths such as $key.x or a.$key
				// are kept.
				if (ref.size() == 1 && "$key".equals(ref.firstSegment())) {
					// Takes the first name the concrete key names yield, so a compound key uses
					// only that one. With no key, next() throws NoSuchElementException.
					return ElementRefImpl.element(CdsModelUtils.concreteKeyNames(targetType).iterator().next());
				}
				return ref;
			}
		};
	}

}
