package com.sap.cds.ql.cqn;

import java.util.List;
import java.util.Optional;

public interface CqnSelect extends CqnStatement {

	CqnSource from();

	boolean isDistinct();

	List<CqnSelectListItem> columns();

	List<String> excluding();

	Optional<CqnPredicate> where();

	Optional<CqnPredicate> search();

	List<CqnSelectListItem> groupBy();

	Optional<CqnPredicate> having();

	List<CqnSortSpecification> orderBy();

	Optional<CqnLimit> limit();

}
