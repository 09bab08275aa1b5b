package com.sap.cds;

import java.util.Map;

/**
 * Typed access to data: {@code Struct.access(map).as(Book.class)} gives a view of the map through
 * the getters and setters of the interface.
 */
public final class Struct {

	/**
	 * The map the views are made over.
	 */
	private final Map<String, Object> data;

	private Struct(Map<String, Object> data) {
		this.data = data;
	}

	@SuppressWarnings("unchecked")
	public static Struct access(Map<String, ?> data) {
		// The cast does not copy; the view is made over the map passed in.
		return new Struct((Map<String, Object>) data);
	}

	public <T> T as(Class<T> type) {
		return Holder.FACTORY.proxy(data, type);
	}

	/**
	 * Creates the typed views; found through the service loader.
	 */
	public interface ProxyFactory {

		<T> T proxy(Map<String, Object> data, Class<T> type);

	}

	/**
	 * The factory is loaded when as() is first called, once, under class initialization; if none
	 * is found, that call fails with ExceptionInInitializerError and later calls with
	 * NoClassDefFoundError.
	 */
	private static final class Holder {

		private static final ProxyFactory FACTORY = Cds4jServiceLoader.load(ProxyFactory.class);

	}

}
