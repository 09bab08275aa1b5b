package com.sap.cds;

import java.util.List;

/**
 * A list of entries of a to-many association, handed in by the caller.
 */
public interface CdsList<E> extends List<E> {

	/**
	 * @return true if the list holds changes only: entries not listed are kept, and entries marked
	 *         for removal are removed
	 */
	boolean isDelta();

}
