/*
 * Resolves a select by running its transformations with `TransformationToSelect` and returning the
 * transformed statement.
 */
package com.sap.cds.jdbc.generic;

import com.sap.cds.jdbc.spi.StatementResolver;
import com.sap.cds.ql.Select;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.util.transformations.TransformationToSelect;

public class GenericStatementResolver implements StatementResolver {

    @Override
    public Select<?> applyTransformations(CdsModel model, Select<?> select) {
        TransformationToSelect transformer = new TransformationToSelect(select);
        // Must run before `get`, which returns the transformed statement.
        transformer.applyTransformations();
        return transformer.get();
    }

}
