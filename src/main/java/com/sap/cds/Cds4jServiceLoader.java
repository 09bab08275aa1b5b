/*
 * Collects implementations with the class loader that loaded this class; load takes the first one
 * found and throws CdsException when there is none.
 */
package com.sap.cds;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Finds the implementations of the library's service interfaces through {@link ServiceLoader}.
 */
public class Cds4jServiceLoader {

	private Cds4jServiceLoader() {
	}

	public static <T> List<T> loadAll(Class<T> service) {
		List<T> services = new ArrayList<>();
		ServiceLoader.load(service, Cds4jServiceLoader.class.getClassLoader()).forEach(services::add);
		return services;
	}

	public static <T> T load(Class<T> service) {
		return loadAll(service).stream().findFirst()
				.orElseThrow(() -> new CdsException("No implementation found for " + service.getName()));
	}

}
