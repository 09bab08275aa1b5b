/*
 * Lets interfaces that extend StructuredType act as typed query builders by backing them with
 * dynamic proxies over a StructuredType. Each interface call is routed first by method name, then
 * by return type. Element getters become element refs, and navigation methods become new proxies
 * over the extended path. Methods returning Expand build expand lists. Any method not matched is
 * invoked reflectively on the wrapped entity. Lambdas given as filters or items are applied to a
 * fresh proxy, typed as the interface involved, over the shared empty builder.
 */
package com.sap.cds.impl.builder.model;

import com.google.common.collect.Lists;
import com.sap.cds.CdsException;
import com.sap.cds.ql.CdsName;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Expand;
import com.sap.cds.ql.Predicate;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.reflect.CdsReflectiveOperationException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class StructuredTypeProxy {

	private StructuredTypeProxy() {
	}

	public static <T extends StructuredType<T>> T create(Class<T> type) {
		StructuredTypeImpl entity = StructuredTypeImpl.create(name(type));
		return create(entity, type);
	}

	public static <T extends StructuredType<T>> T create(StructuredType<?> entity, Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new ProxyHandler(entity, type));
	}
	
	public static StructuredType<?> entity(Proxy proxy) {
		InvocationHandler handler = Proxy.getInvocationHandler(proxy);
		if(handler instanceof ProxyHandler)
			return ((ProxyHandler<?>) handler).entity;
		throw new CdsException("Cannot extract entity from proxy. Proxy is not a StructuredTypeProxy.");
	}

	private static String name(Class<?> type) {
		CdsName anno = type.getAnnotation(CdsName.class);
		// Without a CdsName annotation, the class name with its last character removed is used.
		// For example, a type named my.Books_ gives my.Books.
		return anno != null ? anno.value() : type.getName().substring(0, type.getName().length() - 1);
	}

	private static class ProxyHandler<T extends StructuredType<T>> implements InvocationHandler {

		private final Class<T> type;
		private final StructuredType<?> entity;

		private ProxyHandler(StructuredType<?> entity, Class<T> type) {
			this.entity = entity;
			this.type = type;
		}

		private static <T extends StructuredType<T>> T proxy(Class<T> type) {
			return StructuredTypeProxy.create(StructuredTypeImpl.builder(), type);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The checks run in this order, so a name-based case wins over the return-type cases
			// below.
			if ("getType".equals(method.getName()))
				return proxy(type);

			// An inline call without arguments does not match here and falls through to the
			// return-type checks below.
			if ("inline".equals(method.getName()) && args != null) {
				CqnSelectListItem[] slis = getSelectListItems(args);
				return entity.inline(slis);
			}

			if ("filter".equals(method.getName()) && method.getParameterCount() == 1) {
				Predicate filter = getFilter(args[0], type);
				// Wrapping the result of entity.filter in a new proxy keeps the caller on the same
				// interface type.
				return StructuredTypeProxy.create(entity.filter(filter), type);
			}

			if ("matching".equals(method.getName()) && method.getParameterCount() == 1
					&& Map.class == method.getParameterTypes()[0]) {
				Predicate filter = getFilter((Map)args[0]);
				return StructuredTypeProxy.create(entity.filter(filter), type);
			}

			if ("get".equals(method.getName()) || "to".equals(method.getName()))
				return method.invoke(entity, args);

			Class<?> returnType = method.getReturnType();

			// Expand return types: no arguments select all, otherwise the arguments give the
			// items.
			if (hasType(returnType, Expand.class)) {
				// The expand is built over a new proxy for the same entity and interface.
				ExpandBuilder<T> exp = ExpandBuilder.expand(StructuredTypeProxy.<T>create(entity, type));
				if (method.getParameterCount() == 0)
					exp.selectAll();
				else {
					CqnSelectListItem[] slis = getSelectListItems(args);
					exp.select(Lists.newArrayList(slis));
				}
				return exp;
			} else if (hasType(returnType, ElementRef.class))
				return entity.get(name(method), type(method));
			else if (hasType(returnType, StructuredType.class)) {
				// A navigation method with one parameter, such as author(a -> ...), filters its
				// target. A lambda argument gets a proxy of the target interface.
				StructuredType<?> targetEntity = entity.to(name(method));
				Class targetType = returnType;
				if(method.getParameterCount()==1) {
					targetEntity = targetEntity.filter(getFilter(args[0], targetType)); 
				}
				return StructuredTypeProxy.create(targetEntity, targetType);
			} else
				return method.invoke(entity, args);
		}

		private static boolean hasType(Class<?> cls, Class<?> superType) {
			return superType.isAssignableFrom(cls);
		}

		/**
		 * The arguments in the forms that StructuredType declares: refs, select-list items or
		 * functions from the proxied type to items, each alone, in an array or in a list.
		 */
		private CqnSelectListItem[] getSelectListItems(Object[] args) {
			List<CqnSelectListItem> slis = new ArrayList<>();
			for (Object arg : args) {
				// Each argument is flattened: an array or a List contributes its elements, and
				// anything else counts as one item.
				for (Object item : arg instanceof Object[] array ? List.of(array) : arg instanceof List<?> list ? list : List.of(arg)) {
					slis.add(switch (item) {
					case String ref -> ElementRefImpl.parse(ref);
					case Function func -> (CqnSelectListItem) func.apply(proxy(type));
					// Anything that is neither a String nor a Function is cast, so other types end
					// in a ClassCastException.
					default -> (CqnSelectListItem) item;
					});
				}
			}
			return slis.toArray(new CqnSelectListItem[slis.size()]);
		}

		private Predicate getFilter(Object arg, Class<T> type) {
			Class<?> argType = arg.getClass();
			if (Predicate.class.isAssignableFrom(argType))
				return (Predicate) arg;
			else if (Function.class.isAssignableFrom(argType))
				return (Predicate) ((Function) arg).apply(proxy(type));
			else
				throw new CdsReflectiveOperationException("Argument '" + arg + "' is not a filter predicate");
		}
		
		private Predicate getFilter(Map values) {
			return (Predicate) ExpressionImpl.matching(values);
		}

		private Class<?> type(Method method) {
			// The element type is the first generic argument of the return type, for example
			// String for ElementRef<String>.
			return (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
		}

		private String name(Method method) {
			CdsName anno = method.getAnnotation(CdsName.class);
			return anno != null ? anno.value() : method.getName();
		}
	}
}
