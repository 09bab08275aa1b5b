package com.sap.cds.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnEtagPredicate;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnParameter;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotatable;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;

/**
 * Optimistic concurrency control: the element annotated with @odata.etag holds the version of an
 * entity, which an update may require to be unchanged.
 */
public final class OccUtils {

	private static final String ETAG = "odata.etag";

	private OccUtils() {
	}

	public static Optional<CdsElement> getVersionElement(CdsEntity entity) {
		// If several elements carry the annotation, the first in element order is the version.
		return entity.concreteNonAssociationElements().filter(CdsAnnotatable.byAnnotation(ETAG)).findFirst();
	}

	/**
	 * @return the name of the parameter that holds the version an entity had when it was read
	 */
	private static String oldVersionParam(CdsElement versionElement) {
		// For example, version element modifiedAt gives parameter "@old.modifiedAt".
		return "@old." + versionElement.getName();
	}

	/**
	 * @return the ETag predicate of the filter, itself or one of the predicates it joins
	 */
	public static Optional<CqnEtagPredicate> eTagPredicate(CqnPredicate filter) {
		if (filter instanceof CqnEtagPredicate eTag) {
			return Optional.of(eTag);
		}
		if (filter instanceof CqnConnectivePredicate connective) {
			// Nested connectives are searched depth-first and the first ETag predicate found wins.
			// Other predicate kinds are not searched.
			return connective.predicates().stream().map(OccUtils::eTagPredicate).flatMap(Optional::stream).findFirst();
		}
		return Optional.empty();
	}

	public static boolean containsVersionParam(CqnPredicate filter, CdsElement versionElement) {
		String name = oldVersionParam(versionElement);
		AtomicBoolean found = new AtomicBoolean();
		filter.accept(new CqnVisitor() {
			@Override
			public void visit(CqnParameter param) {
				// Once a match is found, compareAndSet from false keeps it true, so later
				// parameters can't reset it.
				found.compareAndSet(false, name.equals(param.name()));
			}
		});
		return found.get();
	}

	/**
	 * @return the versions the predicate gives as literals
	 */
	public static List<Object> concreteEtagValues(CqnEtagPredicate eTag) {
		// Parameters and other non-literal values are skipped. The list is empty if no value is a
		// literal.
		return eTag.values().stream().filter(v -> v instanceof CqnLiteral<?>).map(v -> ((CqnLiteral<?>) v).value())
				.collect(Collectors.toList());
	}

	/**
	 * @return copies of the parameter sets that hold their version also as the old version
	 *         parameter, if the entity has a version element
	 */
	public static List<Map<String, Object>> addOldVersionParam(CdsEntity entity,
			List<? extends Map<String, Object>> parameterSets) {
		Optional<CdsElement> version = getVersionElement(entity);
		return parameterSets.stream().map(set -> {
			// Sets without the version key are copied unchanged. For example, {version=3} gives
			// {version=3, @old.version=3}. containsKey means a null version is copied too.
			Map<String, Object> params = new HashMap<>(set);
			version.filter(v -> set.containsKey(v.getName()))
					.ifPresent(v -> params.put(oldVersionParam(v), set.get(v.getName())));
			return params;
		}).collect(Collectors.toList());
	}

}
