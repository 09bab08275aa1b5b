/*
 * Decides how locale-aware collation is added to a select. collatorFor returns OFF when the
 * session has no locale or the select has the hint collating=off. Otherwise it returns a
 * StatementWide collator when the database supports one clause for the whole statement and the
 * locale needs one. In every other case it returns a Collate collator that adds a clause per sort
 * item for localized refs or string-typed values.
 */
package com.sap.cds.impl.sql.collate;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CqnStatementUtils;

import java.util.Locale;
import java.util.Optional;

public class Collating {

	// collator that adds no collation at all
	public static final Collator OFF = new Collator() {};

	private final SessionContext sessionContext;
	private final StatementResolver statementResolver;
	private final LocaleUtils localeUtils;
	private final Locale locale;

	public Collating(Context context) {
		this.sessionContext = context.getSessionContext();
		this.statementResolver = context.getDbContext().getStatementResolver();
		this.localeUtils = new LocaleUtils(context.getCdsModel());
		this.locale = sessionContext.getLocale();
	}

	public Collator collatorFor(CqnSelect select, CdsStructuredType targetEntity) {
		if(locale == null || hasCollatingOffHint(select)) {
			return OFF;
		}
		return statementResolver.supportsStatementWideCollation() && localeUtils.requiresCollationClause(select, locale)
				? new StatementWide(select)
				: new Collate(targetEntity) ;
	}

	private static boolean hasCollatingOffHint(CqnSelect select) {
		// Only the exact value "off" disables collation; a missing hint gives null and leaves
		// collation on.
		return "off".equals(select.hints().get("collating"));
	}


	private class Collate implements Collator {
		private final CdsStructuredType targetEntity;

		private Collate(CdsStructuredType targetEntity) {
			this.targetEntity = targetEntity;
		}

		@Override
		public Optional<String> collate(CqnSortSpecification o) {
			if(requiresCollate(o.value())) {
				return statementResolver.collate(o, sessionContext.getLocale());
			}
			return Optional.empty();
		}

		@Override
		public boolean usesCollate() {
			return true;
		}

		private boolean requiresCollate(CqnValue value) {
			// With no target entity, no sort item gets a collation clause.
			if(targetEntity == null) {
				return false;
			}
			// Refs are checked against the model's localization rules; other values, such as
			// expressions, are collated only if their computed type is String.
			if(value.isRef()) {
				return localeUtils.requiresCollate(targetEntity, value.asRef());
			}
			return CqnStatementUtils.getCdsType(targetEntity, value)
					.filter(t -> CdsBaseType.STRING == t)
					.isPresent();
		}
	}

	private class StatementWide implements Collator {

		private final CqnSelect select;

		private StatementWide(CqnSelect select) {
			this.select = select;
		}

		@Override
		public Optional<String> withCollation() {
			// The whole clause comes from the resolver; collate keeps its default, so no per-item
			// clauses are added.
			return statementResolver.statementWideCollation(select, locale);
		}
	}
}
