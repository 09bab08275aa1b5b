/*
 * Reads the test model from /model.json and checks lookups of entities, elements, types,
 * associations, actions, functions, views, services and events, plus the error cases. A second
 * test reads with draft adaptation, turned on by the boolean argument. It checks which draft
 * fields land on the active entity and which on the drafts entity. It also checks how a managed
 * association to a draft-enabled entity gets a matching drafts association.
 */
package com.sap.cds.reflect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sap.cds.CdsException;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsDefinitionNotFoundException;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;

class CdsModelReaderTest {

	/**
	 * Returns the raw bytes, so each test can read them as a fresh array or stream.
	 */
	static byte[] csn() throws IOException {
		try (InputStream is = CdsModelReaderTest.class.getResourceAsStream("/model.json")) {
			return is.readAllBytes();
		}
	}

	/**
	 * Sorting makes the comma-joined names independent of element order.
	 */
	static String names(CdsEntity entity) {
		return entity.elements().map(CdsElement::getName).sorted().collect(Collectors.joining(","));
	}

	@Test
	void readsAndLooksUpModel() throws IOException {
		CdsModel model = CdsModelReader.read(csn());
		// Reading equal bytes twice gives the very same instance, so the model is shared rather
		// than rebuilt.
		assertSame(model, CdsModelReader.read(csn()));
		assertEquals("test", model.getMeta("creator"));
		assertEquals("1.0", model.getVersion());

		CdsEntity books = model.getEntity("my.Books");
		assertEquals("Books", books.getName());
		assertEquals("Books", books.annotations().filter(a -> a.getName().equals("title")).findFirst().get().getValue());
		assertEquals("ID", books.keyElements().map(CdsElement::getName).collect(Collectors.joining()));
		CdsSimpleType title = books.getElement("title").getType();
		assertEquals(CdsBaseType.STRING, title.getType());
		// Facets such as length are read through get; title's length of 111 matches the
		// VARCHAR(111) in the test DDL.
		assertEquals(Integer.valueOf(111), title.get("length"));
		assertTrue(books.getElement("title").isNotNull());

		CdsAssociationType reviews = books.getElement("reviews").getType();
		assertTrue(reviews.isComposition());
		assertEquals("my.Reviews", reviews.getTarget().getQualifiedName());
		assertEquals("*", reviews.getCardinality().getTargetMax());
		// The composition's on condition ties reviews.book back to $self.
		assertEquals("[{\"ref\":[\"reviews\",\"book\"]},\"=\",{\"ref\":[\"$self\"]}]", reviews.onCondition().get().toJson());
		assertEquals("author,reviews", books.associations().map(CdsElement::getName).sorted().collect(Collectors.joining(",")));
		assertEquals("my.Authors", books.getTargetOf("author").getQualifiedName());

		assertEquals("amount", books.getAction("order").parameters().findFirst().get().getName());
		assertEquals(CdsBaseType.DECIMAL, books.getFunction("rating").getReturnType().as(CdsSimpleType.class).getType());

		CdsEntity view = model.getEntity("my.BookTitles");
		assertTrue(view.isView());
		// A view exposes its query, whose from ref begins at my.Books.
		assertEquals("my.Books", view.query().get().ref().firstSegment());
		assertFalse(books.isView());

		// Annotations can also be looked up on the namespace my.
		assertEquals("Bookshop", model.annotations("my").findFirst().get().getValue());
		assertEquals(111, (int) model.<CdsSimpleType>getType("my.Title").get("length"));
		assertEquals("Catalog.Orders", model.getService("Catalog").entities().findFirst().get().getQualifiedName());
		assertEquals("book", model.getAction("Catalog.submit").parameters().findFirst().get().getName());
		assertEquals("Catalog.stock", model.getFunction("Catalog.stock").getQualifiedName());
		assertEquals("book", model.getEvent("Catalog.Ordered").getElement("book").getName());

		// types that name other types
		CdsModel types = CdsModelReader.read("{\"definitions\":{\"S\":{\"kind\":\"type\",\"elements\":{\"a\":{\"type\":\"cds.Integer\"}}},"
				+ "\"A\":{\"kind\":\"type\",\"items\":{\"type\":\"cds.String\"}},\"S2\":{\"kind\":\"type\",\"type\":\"S\"},"
				+ "\"A2\":{\"kind\":\"type\",\"type\":\"A\"}}}", false);
		assertEquals("a", types.<CdsStructuredType>getType("S2").elements().map(CdsElement::getName).collect(Collectors.joining()));
		assertEquals(CdsBaseType.STRING, types.<CdsArrayedType>getType("A2").getItemsType().as(CdsSimpleType.class).getType());

		// Truncated JSON fails with a CdsException.
		assertThrows(CdsException.class, () -> CdsModelReader.read("{", false));

		CdsDefinitionNotFoundException ex = assertThrows(CdsDefinitionNotFoundException.class, () -> model.getEntity("nope"));
		// A missing entity throws with a message naming the kind and the name.
		assertEquals("Cannot find entity nope", ex.getMessage());
	}

	@Test
	void adaptsDraftEntities() throws IOException {
		CdsModel model = CdsModelReader.read(new java.io.ByteArrayInputStream(csn()), true);
		// Adaptation removes HasActiveEntity, HasDraftEntity and IsActiveEntity from the active
		// entity and adds an _drafts entity that keeps them.
		assertEquals("ID,amount", names(model.getEntity("Catalog.Orders")));
		assertEquals("HasActiveEntity,HasDraftEntity,ID,IsActiveEntity,amount", names(model.getEntity("Catalog.Orders_drafts")));
		// without adaptation the entity keeps its draft fields and has no drafts entity
		CdsModel plain = CdsModelReader.read(csn());
		assertEquals("HasActiveEntity,HasDraftEntity,ID,IsActiveEntity,amount", names(plain.getEntity("Catalog.Orders")));
		assertFalse(plain.findEntity("Catalog.Orders_drafts").isPresent());
		// a managed association to a draft-enabled entity joins its drafts on every foreign key
		CdsModel items = CdsModelReader.read("{\"definitions\":{\"O\":{\"kind\":\"entity\",\"@odata.draft.enabled\":true,"
				+ "\"elements\":{\"a\":{\"key\":true,\"type\":\"cds.Integer\"},\"b\":{\"key\":true,\"type\":\"cds.Integer\"}}},"
				+ "\"I\":{\"kind\":\"entity\",\"elements\":{\"ID\":{\"key\":true,\"type\":\"cds.Integer\"},"
				+ "\"o\":{\"type\":\"cds.Association\",\"target\":\"O\",\"keys\":[{\"ref\":[\"a\"]},{\"ref\":[\"b\"]}]}}}}}", true);
		// The added o_drafts compares each key of the drafts target with the foreign key column
		// named o_ plus that key, joined by and.
		assertEquals("[{\"ref\":[\"o_drafts\",\"a\"]},\"=\",{\"ref\":[\"o_a\"]},\"and\",{\"ref\":[\"o_drafts\",\"b\"]},\"=\",{\"ref\":[\"o_b\"]}]",
				items.getEntity("I").getElement("o_drafts").<CdsAssociationType>getType().onCondition().get().toJson());
	}

}
