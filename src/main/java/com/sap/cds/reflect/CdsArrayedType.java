/*
 * A type whose values are arrays; getItemsType gives the type of each item.
 */
package com.sap.cds.reflect;

public interface CdsArrayedType extends CdsType {

	CdsType getItemsType();

}
