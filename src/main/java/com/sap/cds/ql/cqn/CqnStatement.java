package com.sap.cds.ql.cqn;

import com.sap.cds.JSONizable;

public interface CqnStatement extends JSONizable {

	CqnStructuredTypeRef ref();

	void accept(CqnVisitor visitor);

}
