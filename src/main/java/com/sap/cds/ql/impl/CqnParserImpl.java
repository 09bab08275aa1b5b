/*
 * Turns CQN strings into statement builders by delegating to one parser class per statement kind.
 * Only select catches UnsupportedOperationException; it logs a warning with the input text and
 * returns null, so callers of select must check for null. The other methods let any parser
 * exception reach the caller.
 */
package com.sap.cds.ql.impl;

import com.sap.cds.impl.parser.DeleteParser;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.UpdateParser;
import com.sap.cds.impl.parser.XsertParser;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CqnParserImpl implements CqnParser {

	private static final Logger logger = LoggerFactory.getLogger(CqnParserImpl.class);

	@Override
	public Select<StructuredType<?>> select(String cqn) {
		try {
			return SelectParser.parse(cqn);
		} catch (UnsupportedOperationException e) {
			logger.warn("Failed to parse CQN Select: " + cqn, e);
			return null;
		}
	}

	@Override
	public Insert insert(String cqn) {
		return XsertParser.parseInsert(cqn);
	}

	@Override
	public Upsert upsert(String cqn) {
		return XsertParser.parseUpsert(cqn);
	}
	
	@Override
	public Update<StructuredType<?>> update(String cqn){
		return UpdateParser.parse(cqn);
	}

	@Override
	public Delete<StructuredType<?>> delete(String cqn) {
		return DeleteParser.parse(cqn);
	}

}
