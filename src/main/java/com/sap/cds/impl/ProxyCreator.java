/*
 * Builds JDK dynamic proxies that implement a given interface on top of a Map<String, Object>, so
 * that typed getters and setters read and write map entries. For each interface, createMapping
 * turns its declared methods into Delegate lambdas keyed by Method and adds equals, plus toJson
 * for JSONizable types. The result is cached in a static map shared by all callers. MapProxy then
 * sends each call to its delegate, or else invokes the method reflectively on the backing map.
 */
package com.sap.cds.impl;

import com.google.common.collect.ImmutableMap;
import com.sap.cds.CdsException;
import com.sap.cds.JSONizable;
import com.sap.cds.Struct;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.ql.CdsName;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

public class ProxyCreator implements Struct.ProxyFactory {
	
	private static final ConcurrentMap<Method, Type> GENERIC_RETURN_TYPE = new ConcurrentHashMap<>();
	/**
	 * One method-to-delegate mapping per proxied interface, built by createMapping and reused by
	 * every later createProxy for that interface.
	 */
	private static final ConcurrentMap<Class<?>, ImmutableMap<Method, Delegate>> CLASS_MAPPING_RETURN_TYPE = new ConcurrentHashMap<>();
	private static final Method JSONIZABLE_TO_JSON;
	private static final Method EQUALS;

	static {
		try {
			JSONIZABLE_TO_JSON = JSONizable.class.getDeclaredMethod("toJson");
			EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new AssertionError("JSONizable::toJson must exist", e);
		}
	}
	
	/**
	 * Reads first and builds only on a miss; under concurrent misses the provider can run more
	 * than once, but putIfAbsent keeps the first stored value and every caller returns that one.
	 */
	private static <K, V> V createIfAbsentPreferGet(ConcurrentMap<K, V> map, K key, Function<? super K, ? extends V> provider) {
		V res = map.get(key);
		if(res == null) {
			V r = provider.apply(key);
			res = map.putIfAbsent(key, r);
			if(res == null) {
				res = r;
			}
		}
		return res;
	}
	
	private static Type getGenericReturnType(Method method) {
		return createIfAbsentPreferGet(GENERIC_RETURN_TYPE, method, Method::getGenericReturnType);
	}

	@Override
	public <T> T proxy(Map<String, Object> data, Class<T> proxyInterface) {
		return createProxy(data, proxyInterface);
	}

	/**
	 * Create a proxy backed by the given map, reusing the cached method mapping of the interface
	 *
	 * @param data the backing map
	 * @param proxyInterface interface which must be implemented by the proxy class
	 * @return a new proxy, implementing the interface
	 */
	static <T> T createProxy(Map<String, Object> data, Class<T> proxyInterface) {
		return createProxy(data, proxyInterface, createIfAbsentPreferGet(CLASS_MAPPING_RETURN_TYPE, proxyInterface, ProxyCreator::createMapping));
	}
	
	/**
	 * The interface must be visible from the class loader of MapProxy, as Proxy.newProxyInstance
	 * requires.
	 */
	static <T> T createProxy(Map<String, Object> data, Class<T> proxyInterface, Map<Method, Delegate> mapping) {
		@SuppressWarnings("unchecked")
		T proxy = (T) Proxy.newProxyInstance(MapProxy.class.getClassLoader(), new Class<?>[] { proxyInterface }, new MapProxy(data, mapping));
		return proxy;
	}
	
	/**
	 * Only methods declared directly on the given type are scanned; methods that are neither
	 * getter nor setter get no delegate and fall through to the map in MapProxy.invoke.
	 */
	static ImmutableMap<Method, Delegate> createMapping(Class<?> type) {
		ImmutableMap.Builder<Method, Delegate> delegates = Arrays.stream(type.getDeclaredMethods()).collect(ImmutableMap::builder,
				(ImmutableMap.Builder<Method, Delegate> builder, Method method) -> {
			Delegate delegate = delegate(method);
			if (delegate != null) {
				builder.put(method, delegate);
			}
		}, (b1, b2) -> b1.putAll(b2.build()));
		
		registerToJson(type, delegates);
		registerEquals(delegates);
		
		return delegates.build();
	}


	private static void registerToJson(Class<?> type, ImmutableMap.Builder<Method, Delegate> delegates) {
		if (JSONizable.class.isAssignableFrom(type)) {
			delegates.put(JSONIZABLE_TO_JSON, (data, args, proxy) -> {
				return Jsonizer.json(data);
			});
		}
	}
	
	private static void registerEquals(ImmutableMap.Builder<Method, Delegate> delegates) {
		// Checks identity first, then compares the backing map with the other object, so a proxy
		// equals a plain map with the same entries.
		delegates.put(EQUALS, (data, args, proxy) -> {
			Object other = args[0];
			if (proxy == other) {
				return true;
			}
			return data.equals(other);
		});
	}
	
	private static Delegate delegate(Method method) {
		CdsName nameAnnotation = method.getAnnotation(CdsName.class);
		// An explicit CdsName wins; otherwise the key comes from the method name, e.g.
		// getFirstName and setFirstName both map to firstName.
		String cdsName = nameAnnotation != null ? nameAnnotation.value() : propertyName(method);
		
		if(isGetter(method)) {
			Class<?> type = method.getReturnType();
			if (Map.class.isAssignableFrom(type) && Map.class != type) {
				// if type of return differs from map, proxy it in turn
				return proxyMap(cdsName, type);
			} else if (List.class.isAssignableFrom(type)) {
				// if it is a list with value types differing from map or map, proxy them in turn
				return proxyList(method, cdsName);
			} else {
				return (data, args, proxy) -> data.get(cdsName);
			}
		} else if(isSetter(method)) {
			// Returns the proxy so that setters declared to return their interface can be chained.
			return (data, args, proxy) -> {
				data.put(cdsName, args[0]);
				return proxy;
			};
		} else {
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Delegate proxyMap(String cdsName, Class<?> type) {
		return (data, args, proxy) -> {
			Object value = data.get(cdsName);
			// The stored value must be a Map; a new proxy sharing that nested map is made on each
			// read, so writes through it change the parent data, while a value that already is a
			// proxy is returned as it is.
			if (value != null && !(value instanceof Proxy)) {
				return createProxy((Map) value, type);
			}
			return value;
		};
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Delegate proxyList(Method method, String cdsName) {
		Type returnType = getGenericReturnType(method);
		// A raw list return type makes mapping creation throw; element types Map or a Map subtype
		// get a ProxyList over the stored list, while wildcards, type variables and other classes
		// return the list as stored.
		if (returnType instanceof ParameterizedType) {
			Type type = ((ParameterizedType) returnType).getActualTypeArguments()[0];
			if (type instanceof Class && Map.class.isAssignableFrom((Class<?>) type)) {
				return (data, args, proxy) -> {
					Object list = data.get(cdsName);
					return list == null ? null : new ProxyList<>((List) list, (Class) type);
				};
			} else {
				return (data, args, proxy) -> data.get(cdsName);
			}
		} else {
			throw new CdsException("Return type of accessor interface method " + method.getName() + " must be parameterized");
		}
	}

	private static String propertyName(Method method) {
		String key = method.getName();
		// Names without a get or set prefix, such as isActive, are used unchanged.
		if(key.startsWith("set") || key.startsWith("get")) {
			key = lowercaseFromThird(key);
		}
		return key;
	}
	
	/**
	 * Lowercases the character after the prefix and drops the prefix: "setName" becomes "name".
	 */
	private static String lowercaseFromThird(String s) {
		char[] c = s.toCharArray();
		c[3] = Character.toLowerCase(c[3]);
		return new String(c, 3, s.length() - 3);
	}

	private static boolean isGetter(Method method) {
		return method.getParameterCount() == 0 && !method.getReturnType().equals(void.class);
	}

	private static boolean isSetter(Method method) {
		return method.getParameterCount() == 1
				&& (method.getReturnType().equals(void.class) || method.getReturnType().equals(method.getDeclaringClass()));
	}

	static class MapProxy implements InvocationHandler {

		private final Map<String, Object> data;
		private final Map<Method, Delegate> delegates;

		protected MapProxy(Map<String, Object> data, Map<Method, Delegate> delegates) {
			this.data = data;
			this.delegates = delegates;
		}

		Map<String, Object> data() {
			return data;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Delegate delegate = delegates.get(method);
			if(delegate != null) {
				return delegate.invoke(data, args, proxy);
			} else {
				try {
					// Reached for methods without a delegate, such as hashCode; the reflective
					// failure, or the exception thrown by the map method, is wrapped in
					// CdsException.
					return method.invoke(data, args);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new CdsException("Failed to invoke method " + method.getName(), e);
				}
			}
		}

	}

	@FunctionalInterface
	interface Delegate {
		/**
		 * args is null for methods without parameters, as with InvocationHandler; proxy is the
		 * proxy instance itself, which setters and equals use.
		 */
		Object invoke(Map<String, Object> data, Object[] args, Object proxy);
	}

}
