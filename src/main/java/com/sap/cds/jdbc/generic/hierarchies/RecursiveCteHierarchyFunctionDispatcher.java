/*
 * Routes table functions of the recursive CTE hierarchy kind to their own renderer. create casts
 * the untyped context and CTE map to the generic implementation's Context and
 * CommonTableExpression map. It then asks the function for its renderer and throws
 * UnsupportedOperationException for any other function type.
 */
package com.sap.cds.jdbc.generic.hierarchies;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.sql.CommonTableExpression;
import com.sap.cds.jdbc.spi.TableFunctionDispatcher;
import com.sap.cds.jdbc.spi.TableFunctionMapper;

import java.util.List;
import java.util.Map;

public class RecursiveCteHierarchyFunctionDispatcher implements TableFunctionDispatcher {

	@Override
	public boolean handles(CqnTableFunction tf) {
		return tf instanceof RecursiveCteHierarchyFunctions.AbstractTableFunction;
	}

	@Override
	public TableFunctionMapper create(Object ctx, List params, CqnTableFunction tf, Map<String, ?> cteMap) {
		Map<String, CommonTableExpression> ctes = (Map<String, CommonTableExpression>) cteMap;
		Context context = (Context) ctx;
		if (tf instanceof RecursiveCteHierarchyFunctions.AbstractTableFunction atf) {
			return atf.renderer(context, ctes, params);
		}
		throw new UnsupportedOperationException("Unsupported table function: " + tf);
	}

}
