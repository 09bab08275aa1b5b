package com.sap.cds.reflect;

public interface CdsParameter extends CdsAnnotatable {

	String getName();

	CdsType getType();

}
