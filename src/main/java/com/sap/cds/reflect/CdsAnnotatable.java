package com.sap.cds.reflect;

import java.util.stream.Stream;

public interface CdsAnnotatable {

	Stream<CdsAnnotation<?>> annotations();

}
