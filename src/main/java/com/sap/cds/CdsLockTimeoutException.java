package com.sap.cds;

import com.sap.cds.reflect.CdsStructuredType;

/**
 * A lock on rows of the given entity could not be acquired in time.
 */
public class CdsLockTimeoutException extends CdsDataStoreException {

	private static final long serialVersionUID = 1L;

	public CdsLockTimeoutException(CdsStructuredType entity) {
		// A null entity gives the message "Timeout waiting for a lock on the data".
		super("Timeout waiting for a lock on " + (entity != null ? entity.getQualifiedName() : "the data"));
	}

}
