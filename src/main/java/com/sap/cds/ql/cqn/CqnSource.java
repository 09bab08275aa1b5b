package com.sap.cds.ql.cqn;

public interface CqnSource extends CqnToken {

}
