package com.sap.cds;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The session a data store works in: the user, the tenant, the locale and time zone, the time
 * that $now stands for and the validity period of temporal data. The data store pushes these
 * values to the database session.
 */
public final class SessionContext {

	/**
	 * With no user set, the user context exists but its id is null.
	 */
	private UserContext userContext = new UserContext(null);
	private Locale locale;
	/**
	 * Null unless set, meaning no validity period is given.
	 */
	private Instant validFrom;
	private Instant validTo;
	/**
	 * Fixed when the session is created, so all statements of the session see the same $now until
	 * now() replaces it.
	 */
	private Instant now = Instant.now();
	/**
	 * Null unless set.
	 */
	private String tenant;

	public static SessionContext create() {
		return new SessionContext();
	}

	/**
	 * Replaces the whole user context.
	 */
	public SessionContext user(String id) {
		this.userContext = new UserContext(id);
		return this;
	}

	public SessionContext locale(Locale locale) {
		this.locale = locale;
		return this;
	}

	public SessionContext validFrom(Instant validFrom) {
		this.validFrom = validFrom;
		return this;
	}

	public SessionContext validTo(Instant validTo) {
		this.validTo = validTo;
		return this;
	}

	/**
	 * @param now the time that $now stands for; by default the time the session was created
	 */
	public SessionContext now(Instant now) {
		this.now = now;
		return this;
	}

	public SessionContext tenant(String tenant) {
		this.tenant = tenant;
		return this;
	}

	public Instant getNow() {
		return now;
	}

	public String getTenant() {
		return tenant;
	}

	public UserContext getUserContext() {
		return userContext;
	}

	public Locale getLocale() {
		return locale;
	}

	/**
	 * @return the time zone that values without one are bound in: UTC
	 */
	public TimeZone getTimeZone() {
		// Always UTC; the locale does not change it.
		return TimeZone.getTimeZone("UTC");
	}

	public Instant getValidFrom() {
		return validFrom;
	}

	public Instant getValidTo() {
		return validTo;
	}

	/**
	 * The user of the session.
	 */
	public static final class UserContext {

		private final String id;

		/**
		 * Only user() and the session itself create user contexts.
		 */
		UserContext(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

	}

}
