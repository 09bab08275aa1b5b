package com.sap.cds.impl;

import java.lang.reflect.Proxy;
import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * A list of maps seen as a list of typed proxies; writes go to the underlying list.
 */
class ProxyList<T> extends AbstractList<T> {

	private final List<Map<String, Object>> data;
	private final Class<T> type;

	ProxyList(List<Map<String, Object>> data, Class<T> type) {
		this.data = data;
		this.type = type;
	}

	@Override
	public T get(int index) {
		// Nothing is cached: each get wraps the stored map again.
		return ProxyCreator.createProxy(data.get(index), type);
	}

	@Override
	public int size() {
		return data.size();
	}

	@Override
	public T set(int index, T element) {
		// The old element is wrapped before the map is replaced, so the returned value still shows
		// the old map.
		T previous = get(index);
		data.set(index, map(element));
		return previous;
	}

	@Override
	public void add(int index, T element) {
		data.add(index, map(element));
	}

	@Override
	public T remove(int index) {
		// The element is taken before removal, because the index no longer points to it
		// afterwards.
		T previous = get(index);
		data.remove(index);
		return previous;
	}

	/**
	 * A proxy made by this library stands for its backing map; a map is taken as it is.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object element) {
		if (element instanceof Proxy proxy && Proxy.getInvocationHandler(proxy) instanceof ProxyCreator.MapProxy h) {
			return h.data();
		}
		// Any other element must be a Map, or the cast throws ClassCastException. A null element
		// is stored as null.
		return (Map<String, Object>) element;
	}

}
