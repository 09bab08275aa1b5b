package com.sap.cds.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;

class SqliteSelectInsertTest {

	private SqliteDataStore db;
	private CdsDataStore store;

	@BeforeEach
	void setUp() throws Exception {
		db = new SqliteDataStore();
		store = db.store;
	}

	@AfterEach
	void tearDown() throws Exception {
		db.close();
	}

	@Test
	void insertsAndSelects() {
		Result one = store.execute(Insert.into("my.Books").entry(Map.of("ID", 1, "title", "Alpha", "stock", 5)));
		assertEquals(1, one.rowCount());
		Result batch = store.execute(Insert.into("my.Books").entries(List.of(Map.of("ID", 2, "title", "Beta", "stock", 0),
				Map.of("ID", 3, "title", "Gamma", "stock", 12))));
		assertEquals(2, batch.rowCount());

		assertEquals(List.of(Map.of("ID", 1, "title", "Alpha", "stock", 5)),
				store.execute(Select.from("my.Books").byId(1)).list());
		assertEquals("Gamma", store.execute(Select.from("my.Books").columns("title").where(b -> b.get("stock").gt(5)))
				.single().get("title"));
	}

}
