package com.sap.cds.jdbc.sqlite.hierarchies;

import com.sap.cds.jdbc.spi.SortStrategy;

import java.util.Optional;

public class SqliteDepthFirstSortStrategy implements SortStrategy {

	private static final String SORT_PATH = "sort_path";

	@Override
	public String allAndSortPath() {
		// Numbers the rows with row_number() in the order the query produces them and exposes
		// that number as the sort path column.
		return "*, " + "row_number() over() as " + SORT_PATH;
	}

	@Override
	public String sortPathAnchor(String siblingOrderBy) {
		return "null";
	}

	@Override
	public String sortPathRecurse(String siblingOrderBy) {
		return "null";
	}

	@Override
	public Optional<String> siblingOrderBy(int hierachyLevelColumnNumber, String siblingOrderBy) {
		// Sorts first by the given column number, descending, then by the caller's sibling order;
		// the column is referenced by position, so it must be 1-based.
		return Optional.of("order by " + hierachyLevelColumnNumber + " desc, " + siblingOrderBy);
	}

}
