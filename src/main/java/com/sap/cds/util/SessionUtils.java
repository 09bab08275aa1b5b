package com.sap.cds.util;

import java.util.Optional;
import java.util.function.Supplier;

import com.sap.cds.SessionContext;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.reflect.CdsBaseType;

/**
 * The variables of a session that statements can read, such as <code>$now</code> and
 * <code>$user.id</code>.
 */
public final class SessionUtils {

	private SessionUtils() {
	}

	/**
	 * @return the session variable the ref reads, with its type and value, if it reads one
	 */
	public static Optional<SessionContextVariable> getSessionParameter(CqnElementRef ref, SessionContext session) {
		String path = ref.path();
		// The value is a supplier, so it is read when needed rather than when the ref is resolved.
		Supplier<Object> value = switch (path) {
		case "$now" -> session::getNow;
		// $user and $user.id both give the user id.
		case "$user", "$user.id" -> () -> session.getUserContext().getId();
		case "$user.locale" -> () -> LocaleUtils.getLocaleString(session.getLocale());
		// $at and $valid are two names for the same bounds.
		case "$at.from", "$valid.from" -> session::getValidFrom;
		case "$at.to", "$valid.to" -> session::getValidTo;
		case "$tenant" -> session::getTenant;
		default -> null;
		};
		// Both switches must list the same paths. A path missing from either one, or an unknown
		// path, gives empty.
		return type(path).filter(t -> value != null).map(t -> new SessionContextVariable(t, value));
	}

	static Optional<CdsBaseType> type(String path) {
		return Optional.ofNullable(switch (path) {
		// For example, $now is TIMESTAMP and $user.locale is STRING.
		case "$now", "$at.from", "$at.to", "$valid.from", "$valid.to" -> CdsBaseType.TIMESTAMP;
		case "$user", "$user.id", "$user.locale", "$tenant" -> CdsBaseType.STRING;
		default -> null;
		});
	}

	/**
	 * A session variable: its type and where its value comes from.
	 */
	public static final class SessionContextVariable {

		private final CdsBaseType type;
		private final Supplier<Object> valueSupplier;

		SessionContextVariable(CdsBaseType type, Supplier<Object> valueSupplier) {
			this.type = type;
			this.valueSupplier = valueSupplier;
		}

		public CdsBaseType getType() {
			return type;
		}

		public Supplier<Object> getValueSupplier() {
			return valueSupplier;
		}

	}

}
