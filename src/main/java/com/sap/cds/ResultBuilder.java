package com.sap.cds;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.sap.cds.impl.ResultImpl;
import com.sap.cds.impl.RowImpl;

/**
 * Builds the {@link Result} of a query from the rows read.
 */
public final class ResultBuilder {

	private final List<Row> rows;

	private ResultBuilder(List<Row> rows) {
		this.rows = rows;
	}

	public static ResultBuilder selectedRows(List<Map<String, Object>> rows) {
		// Each map is wrapped in a row; the list of rows is built once.
		return new ResultBuilder(rows.stream().map(RowImpl::new).collect(Collectors.toList()));
	}

	public Result result() {
		// The result carries no inline count.
		return ResultImpl.query(rows);
	}

}
