/*
 * Converts a failed JDBC write into a CDS exception, using the ExceptionAnalyzer to separate
 * unique-constraint and not-null violations from every other failure, which becomes a generic data
 * store exception. Single-row failures are classified by their root cause. Batch failures find the
 * offending entry from the driver's update counts, offset by updatedCount. Not-null reporting
 * names the elements whose value is null in that entry.
 */
package com.sap.cds.impl;

import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsException;
import com.sap.cds.NotNullConstraintException;
import com.sap.cds.UniqueConstraintException;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.impl.CdsAnnotatableImpl;
import com.sap.cds.util.CdsModelUtils;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Handles exceptions and tries to analyse them further for getting further details of the Constraint and column causing it */
public class ExceptionHandler {

	private final CdsEntity entity;
	private final ExceptionAnalyzer exceptionAnalyzer;

	public ExceptionHandler(CdsEntity entity, ExceptionAnalyzer exceptionAnalyzer) {
		this.entity = entity;
		this.exceptionAnalyzer = exceptionAnalyzer;
	}

	/**
	 * Unlike cdsException, the batch exception itself is classified, not its root cause.
	 */
	public CdsException cdsBatchException(List<Map<String, Object>> entries, int updatedCount, BatchUpdateException ex) {
		if (exceptionAnalyzer.isUniqueConstraint(ex)) {
			return new BatchExceptionHandler(entity).uniqueConstraint(entries, updatedCount, ex);
		}
		else if (exceptionAnalyzer.isNotNullConstraint(ex)) {
			return new BatchExceptionHandler(entity).notNullConstraint(entries, updatedCount, ex);
		}
		return new CdsDataStoreException("Error executing the statement", ex);
	}

	public CdsException cdsException(Map<String, Object> entryValues, Exception ex) {
		// Unwrapping lets a wrapped SQLException still be classified; the returned exception still
		// wraps the original ex.
		Throwable cause = ExceptionAnalyzer.getRootCause(ex);
		if (cause instanceof SQLException) {
			SQLException sqlEx = (SQLException) cause;
			if (exceptionAnalyzer.isUniqueConstraint(sqlEx)) {
				return new UniqueConstraintException(entity, entryValues, CdsModelUtils.keyNames(entity), ex);
			}
			else if (exceptionAnalyzer.isNotNullConstraint(sqlEx)) {
				return notNullConstraintException(entity, entryValues, ex);
			}
		}
		return new CdsDataStoreException("Error executing the statement", ex);
	}

	/** Usually, SQL exceptions carry the actual exception in the cause property. However, some DBs don't behave like that. */
	public static void chainNextExceptions(SQLException ex) {
		SQLException next = ex.getNextException();
		// The link is made only when no cause is set, since initCause throws IllegalStateException
		// on a second call; it lets root-cause lookups reach the chained exception.
		if (ex.getCause() == null && next != null) {
			ex.initCause(next);
		}
	}

	private static List<CdsElement> getNullValuedNotNullableElements(CdsEntity entity, Map<String, Object> entry) {
		// Map.get returns null for both absent and null values, so a key missing from the entry is
		// reported too.
		Stream<CdsElement> nullKeys = entity.keyElements().filter(e -> null == entry.get(e.getName()));
		// Besides not-null elements, elements carrying the annotation looked up for
		// @cds.valid.from are treated as mandatory.
		Stream<CdsElement> notNullEls = entity.elements()
				.filter(e -> (e.isNotNull() || e.findAnnotation(CdsAnnotatableImpl.removeAt("@cds.valid.from")).isPresent()) && null == entry.get(e.getName()));
		return Stream.concat(nullKeys, notNullEls).collect(Collectors.toList());
	}

	private static CdsException notNullConstraintException(CdsEntity entity, Map<String, Object> entryValues, Exception ex) {
		List<CdsElement> nonNullableElements = getNullValuedNotNullableElements(entity, entryValues);
		// No null mandatory value explains the violation, so no element can be named.
		if (nonNullableElements.isEmpty()) {
			return new CdsDataStoreException("Error executing the statement", ex);
		}
		else {
			return new NotNullConstraintException(nonNullableElements, ex);
		}
	}

	static class BatchExceptionHandler {

		private final CdsEntity entity;

		public BatchExceptionHandler(CdsEntity entity) {
			this.entity = entity;
		}

		/**
		 * Only negative counts mark a failure, so a count of 0 counts as success. For [1, 1, -3]
		 * the result is 2. If no count is negative, as with drivers that return counts only for
		 * statements run before the failure, the length is the failing position.
		 */
		private int getFirstNonPositiveIndex(int[] rcs) {
			for (int pos = 0; pos < rcs.length; pos++) {
				if (rcs[pos] < 0) {
					return pos;
				}
			}
			return rcs.length;
		}

		public CdsException uniqueConstraint(List<Map<String, Object>> entries, int updatedCount, BatchUpdateException ex) {
			int[] updateCounts = ex.getUpdateCounts();
			int badPos = getFirstNonPositiveIndex(updateCounts);
			// updatedCount shifts the batch-relative position into entries: with updatedCount 100
			// and counts [1, 1], entry 102 is reported.
			Map<String, Object> entry = entries.get(badPos + updatedCount);
			return new UniqueConstraintException(entity, entry, CdsModelUtils.keyNames(entity), ex);
		}

		public CdsException notNullConstraint(List<Map<String, Object>> entries, int updatedCount, BatchUpdateException ex) {
			int[] updateCounts = ex.getUpdateCounts();
			int badPos = getFirstNonPositiveIndex(updateCounts);
			Map<String, Object> entryValues = entries.get(badPos + updatedCount);
			// The entry is found by the same lookup, then passed to the shared not-null analysis.
			return notNullConstraintException(entity, entryValues, ex);
		}
	}
}
