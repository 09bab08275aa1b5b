/*
 * Supplies SQL fragments for computing and selecting a hierarchy sort path; implementors give
 * anchor and recursive forms.
 */
package com.sap.cds.jdbc.spi;

import java.util.Optional;

public interface SortStrategy {
  /** column holding calculated sort paths */
  String SORT_PATH = "sort_path";

  String sortPathAnchor(String siblingOrderBy);

  String sortPathRecurse(String siblingOrderBy);

  /**
   * Default adds no sibling ordering.
   */
  default Optional<String> siblingOrderBy(int hierachyLevelColumnNumber, String siblingOrderBy) {
    return Optional.empty();
  }

  default String allAndSortPath() {
    return "*";
  }
}
