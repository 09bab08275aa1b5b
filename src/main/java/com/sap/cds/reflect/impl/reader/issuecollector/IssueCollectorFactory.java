package com.sap.cds.reflect.impl.reader.issuecollector;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Factory class to create individual {@link IssueCollector} instances.
 */
public class IssueCollectorFactory {
	/**
	 * Collectors are cached by class name for the lifetime of the class, one per reporting class.
	 */
	private final static Map<String, IssueCollector> collectors = Maps.newHashMap();
	/**
	 * All collectors write into this one shared set, which keeps issues in the order they were
	 * reported. clearIssues therefore empties it for every reporter.
	 */
	private final static Set<Issue> issues = Sets.newLinkedHashSet();

	private IssueCollectorFactory() {
		// private constructor. We don't want this class to be initialized.
	}

	/**
	 * Returns an individual {@link IssueCollector} for the given class. If the
	 * collector already exists for the given class it will returned otherwise it
	 * will be created.
	 *
	 * @param clazz - The class for which the collector is to be used.
	 * @return An individual collector for the given class.
	 */
	public static IssueCollector getIssueCollector(Class<?> clazz) {
		String className = clazz.getName();
		IssueCollector collector = collectors.get(className);
		if (collector == null) {
			collector = new IssueCollectorImpl(className);
			collectors.put(clazz.getName(), collector);
		}
		return collector;
	}

	/**
	 * Returns all collected issues.
	 *
	 * @return all collected issues.
	 */
	public static Collection<Issue> getIssues() {
		// This is a read-only view, not a copy, so issues added later show up in it.
		return Collections.unmodifiableCollection(issues);
	}

	/**
	 * returns all filtered issues.
	 *
	 * @param type - Returns the issues, that are of the given type.
	 * @return A stream of all found issues.
	 */
	public static Stream<Issue> filterIssues(IssueType type) {
		// The stream is lazy over the live set and reflects issues added before it is consumed.
		return issues.stream().filter(i -> type == i.getType());
	}

	/**
	 * Returns <code>true</code> if there are issues for the given type.
	 *
	 * @param type - The type for which it is checked whether there are
	 * any issues.
	 * @return <code>true</code> if there are issues for that type,
	 * <code>false</code> otherwise.
	 */
	public static boolean hasIssues(IssueType type) {
		return filterIssues(type).findAny().isPresent();
	}


	/**
	 * Clears all issues.
	 */
	public static void clearIssues() {
		issues.clear();
	}

	private static class IssueCollectorImpl implements IssueCollector {
		private final String reporter;

		IssueCollectorImpl(String reporter) {
			this.reporter = reporter;
		}

		@Override
		public void critical(String path, String message, Object... args) {
			addIssue(IssueType.CRITICAL, path, message, args);
		}

		@Override
		public void error(String path, String message, Object... args) {
			addIssue(IssueType.ERROR, path, message, args);
		}

		@Override
		public void unrecognized(String path, String message, Object... args) {
			addIssue(IssueType.UNRECOGNIZED, path, message, args);
		}

		@Override
		public void unsupported(String path, String message, Object... args) {
			addIssue(IssueType.UNSUPPORTED, path, message, args);
		}

		private void addIssue(IssueType type, String path, String message, Object... args) {
			// A null message is formatted as an empty string. A message whose placeholders do not
			// fit args makes String.format throw before anything is recorded.
			String msg = String.format(Strings.nullToEmpty(message), args);
			issues.add(Issue.create(type, path, msg, reporter));
		}
	}
}
