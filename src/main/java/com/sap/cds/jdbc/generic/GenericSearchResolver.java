/*
 * Turns a search expression into predicates over the searchable elements of the row type, using
 * CdsSearchUtils and the term matching mode from the base class. For a select, it chooses how
 * localized elements are searched. It uses the localized association when that reaches all of them
 * and searching the localized view is not chosen; otherwise it uses the localized view.
 */
package com.sap.cds.jdbc.generic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsSearchUtils;

/**
 * Searches with LIKE over the searchable elements; localized elements are searched in the texts
 * reached through the localized association, or in the localized views.
 */
public class GenericSearchResolver extends AbstractSearchResolver {

	public GenericSearchResolver(DataStoreConfiguration config, CdsModel cdsModel, Locale locale) {
		super(config, cdsModel, locale);
	}

	@Override
	public CqnPredicate resolve(CqnPredicate searchExpression, CdsStructuredType rowType) {
		return CdsSearchUtils.resolveSearchPredicate(CdsSearchUtils.searchableElementRefs(rowType), searchExpression,
				termMatchingMode());
	}

	@Override
	protected void resolve(CqnSelect select, CqnPredicate search, CdsStructuredType targetType,
			Collection<CqnElementRef> searchableRefs) {
		// A single localized element among the refs is enough to consider the localized
		// association.
		boolean localized = searchableRefs.stream().anyMatch(r -> CdsModelUtils.element(targetType, r).isLocalized());
		// When no searchable element is localized, the else branch runs and resolves through the
		// localized view.
		if (localized && !searchLocalizedView(targetType)
				&& allLocalizedElementsAreReachableViaLocalizedAssociation(targetType, searchableRefs, new ArrayList<>())) {
			resolveUsingLocalizedAssociation(select, search, targetType, searchableRefs);
		} else {
			resolveUsingLocalizedView(select, search, targetType, searchableRefs);
		}
	}

}
