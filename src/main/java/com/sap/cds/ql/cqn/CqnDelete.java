package com.sap.cds.ql.cqn;

import java.util.Optional;

public interface CqnDelete extends CqnStatement {

	Optional<CqnPredicate> where();

}
