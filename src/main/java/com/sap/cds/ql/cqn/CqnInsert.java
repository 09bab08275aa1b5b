/*
 * An INSERT statement; its entries and elements come from CqnXsert.
 */
package com.sap.cds.ql.cqn;

public interface CqnInsert extends CqnXsert {

}
