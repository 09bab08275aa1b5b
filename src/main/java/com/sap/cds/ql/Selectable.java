package com.sap.cds.ql;

/**
 * What a query can select: an element, a value with its alias, all elements, an expand or an
 * inline.
 */
public interface Selectable {

}
