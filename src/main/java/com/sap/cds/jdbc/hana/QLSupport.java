/*
 * Implements the HanaSupport entry points by handing each call to a hierarchy builder: a generator
 * for hierarchy(), a subset builder for ancestors() and descendants(), and an aggregate builder
 * for descendantsAggregate().
 */
package com.sap.cds.jdbc.hana;

import com.sap.cds.jdbc.hana.hierarchies.HierarchyDescendantsAggregateBuilder;
import com.sap.cds.jdbc.hana.hierarchies.HierarchyGeneratorBuilder;
import com.sap.cds.jdbc.hana.hierarchies.HierarchySubsetBuilder;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.hana.HanaSupport;
import com.sap.cds.ql.hana.Hierarchy;
import com.sap.cds.ql.hana.HierarchyDescendantsAggregate;
import com.sap.cds.ql.hana.HierarchySubset;

import java.util.List;

public class QLSupport implements HanaSupport {

  @Override
  public Hierarchy hierarchy(Source<?> source) {
    return HierarchyGeneratorBuilder.create(source);
  }

  @Override
  public HierarchySubset ancestors(Source<?> source) {
    // Ancestors and descendants share one subset builder type and differ only in the factory
    // method called.
    return HierarchySubsetBuilder.ancestors(source);
  }

  @Override
  public HierarchySubset descendants(Source<?> source) {
    return HierarchySubsetBuilder.descendants(source);
  }

  @Override
  public HierarchyDescendantsAggregate descendantsAggregate(
      Source<?> source, List<CqnSelectListValue> measures) {

    // The measures list is handed to the builder together with the source.
    return HierarchyDescendantsAggregateBuilder.create(source, measures);
  }
}
