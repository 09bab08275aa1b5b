package com.sap.cds.ql.cqn;

public interface CqnValue extends CqnToken {

}
