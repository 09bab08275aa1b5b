/*
 * Data store exception whose message names the entity and the key values of the entry that
 * clashes.
 */
package com.sap.cds;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import com.sap.cds.reflect.CdsEntity;

/**
 * An entry violates a unique constraint, for example its key exists already.
 */
public class UniqueConstraintException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public UniqueConstraintException(CdsEntity entity, Map<String, Object> entry, Collection<String> keyNames,
			Throwable cause) {
		// With keyNames [ID] and the entry {ID=1, title=X}, the message ends in "with key {ID=1}
		// exists already"; entity must not be null.
		super("Unique constraint violated: an entity " + entity.getQualifiedName() + " with key "
				+ keyNames.stream().map(k -> k + "=" + entry.get(k)).collect(Collectors.joining(", ", "{", "}"))
				+ " exists already", cause);
	}

}
