package com.sap.cds.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.builder.model.ComparisonPredicate;
import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.InlineBuilder;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnArithmeticExpression;
import com.sap.cds.ql.cqn.CqnBooleanLiteral;
import com.sap.cds.ql.cqn.CqnCaseExpression;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnComparisonPredicate.Operator;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExistsSubquery;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnFunc;
import com.sap.cds.ql.cqn.CqnListValue;
import com.sap.cds.ql.cqn.CqnLiteral;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsElementBuilder;

/**
 * Answers questions about statements against the model: their source and target types, the types
 * of their values, and the refs they use; and makes small rewrites of them.
 */
public final class CqnStatementUtils {

	/**
	 * Names are lower case. Function names are lowered with Locale.US before lookup, so COUNT
	 * matches and the result does not depend on the default locale's case rules.
	 */
	private static final Set<String> AGGREGATES = Set.of("count", "sum", "min", "max", "avg", "countdistinct");

	private CqnStatementUtils() {
	}

	/**
	 * @return the type of the rows the source gives
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSource source) {
		// A table function's row type is derived from the row type of its own source, which may be
		// nested.
		if (source.isRef()) {
			return CdsModelUtils.entity(model, source.asRef());
		}
		if (source.isSelect()) {
			return rowType(model, source.asSelect());
		}
		if (source.isTableFunction()) {
			CqnTableFunction tf = source.asTableFunction();
			return tf.rowType(rowType(model, tf.source()));
		}
		throw new IllegalStateException("Unsupported source " + source.toJson());
	}

	/**
	 * @return the type of the rows the query gives: the elements it selects
	 */
	public static CdsStructuredType rowType(CdsModel model, CqnSelect select) {
		CdsStructuredType source = rowType(model, select.from());
		List<CqnSelectListItem> items = select.items();
		// With no items or only stars, the source type itself is returned and keeps its name.
		// Otherwise a new type with an empty name is built.
		if (items.isEmpty() || items.stream().allMatch(CqnSelectListItem::isStar)) {
			return source;
		}
		// The LinkedHashMap keeps the select order. An item with a name already present replaces
		// that element but keeps its first position.
		Map<String, CdsElementDefinition> elements = new LinkedHashMap<>();
		for (CqnSelectListItem item : items) {
			if (item.isStar()) {
				// A star among other items adds all source elements at its position.
				source.elements().forEach(e -> elements.put(e.getName(), e));
			} else if (item.isValue()) {
				CqnSelectListValue slv = item.asValue();
				String name = slv.displayName();
				Optional<CdsElement> element = slv.value().isRef()
						? CdsModelUtils.findElement(source, slv.value().asRef())
						: Optional.empty();
				// An element selected under its own name is reused as it is. An aliased one
				// becomes a new element built from the alias and the element's type.
				if (element.isPresent() && element.get().getName().equals(name)) {
					elements.put(name, element.get());
				} else if (element.isPresent()) {
					elements.put(name, CdsElementBuilder.element(name).type(element.get().getType()).build());
				} else {
					// This handles values that are not refs, and refs that do not resolve in the
					// source. Items that are neither stars nor values add no element.
					elements.put(name, CdsModelUtils.defineElement(source, slv.value(), name));
				}
			}
		}
		return CdsElementBuilder.structuredType("", elements.values().stream());
	}

	/**
	 * @return the type the statement targets; refs starting with $outer start at the outer row type
	 */
	public static CdsStructuredType target(CdsModel model, CqnSelect select, CdsStructuredType outerRowType) {
		CqnSource from = select.from();
		if (from.isRef()) {
			CqnStructuredTypeRef ref = from.asRef();
			// $outer is honoured only when an outer row type is given. targetType passes null, so
			// there a $outer ref goes to the entity lookup. The segments after $outer are resolved
			// from the outer row type.
			if (outerRowType != null && "$outer".equals(ref.firstSegment())) {
				return CdsModelUtils.target(outerRowType, ref.segments().subList(1, ref.size()));
			}
			return CdsModelUtils.entity(model, ref);
		}
		return rowType(model, from);
	}

	public static CdsStructuredType targetType(CdsModel model, CqnSelect select) {
		return target(model, select, null);
	}

	/**
	 * @return the ref the query reads from, or null if it reads from no ref
	 */
	public static CqnStructuredTypeRef targetRef(CqnSelect select) {
		return select.from().isRef() ? select.from().asRef() : null;
	}

	/**
	 * @return the target of the update as a path, with the where clause as filter of its last
	 *         segment
	 */
	public static StructuredType<?> targetRef(CqnUpdate update) {
		List<CqnReference.Segment> segments = RefSegmentImpl.copy(update.ref().segments());
		CqnReference.Segment target = segments.getLast();
		// The where clause is joined with and to any filter the last segment has, or else becomes
		// its filter.
		update.where().ifPresent(w -> target.setFilter(target.filter().map(f -> (CqnPredicate) CQL.and(f, w)).orElse(w)));
		return CQL.to(segments);
	}

	/**
	 * @return true if a segment of the ref has a filter
	 */
	public static boolean hasInfixFilter(CqnStructuredTypeRef ref) {
		return ref.segments().stream().anyMatch(s -> s.filter().isPresent());
	}

	public static boolean containsRef(List<CqnSelectListItem> items) {
		return items.stream().anyMatch(CqnSelectListItem::isRef);
	}

	public static boolean isSelectStar(List<CqnSelectListItem> items) {
		// Unlike rowType, a single star among other items is enough here. An empty list also
		// counts as select star.
		return items.isEmpty() || items.stream().anyMatch(CqnSelectListItem::isStar);
	}

	/**
	 * @return true if the predicate has a ref with more than one segment, which may follow an
	 *         association
	 */
	public static boolean containsPathExpression(Optional<CqnPredicate> predicate) {
		AtomicBoolean found = new AtomicBoolean();
		predicate.ifPresent(p -> p.accept(new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				// Single-segment refs, context element refs and $outer refs are not path
				// expressions. author.name is one.
				if (ref.size() > 1 && !CdsModelUtils.isContextElementRef(ref)
						&& !"$outer".equals(ref.firstSegment())) {
					found.set(true);
				}
			}
		}));
		return found.get();
	}

	/**
	 * Selects the elements that are not selected yet, and excludes them from the result, so they
	 * can be read while the rows are processed but are not returned.
	 */
	public static void selectHidden(Set<String> elements, CqnSelect select) {
		// addMissing is always true here, so absent elements are added as hidden items.
		selected(List.copyOf(elements), select, true);
	}

	/**
	 * Makes sure the given element paths are selected and tells the name each one is read under;
	 * missing ones are added, and excluded from the result, if addMissing is true.
	 */
	public static Map<String, String> selected(List<String> paths, CqnSelect select, boolean addMissing) {
		Map<String, String> aliases = new HashMap<>();
		for (String path : paths) {
			// Items are matched by the full path of their ref, and the first match wins. Its
			// display name is the name the value is read under.
			Optional<CqnSelectListValue> item = select.items().stream().flatMap(CqnSelectListItem::ofValue)
					.filter(slv -> slv.value().isRef() && slv.value().asRef().path().equals(path)).findFirst();
			if (item.isPresent()) {
				aliases.put(path, item.get().displayName());
			} else if (addMissing) {
				((SelectBuilder<?>) select).addItem(CQL.get(path).as(path)).addExcluding(List.of(path));
				aliases.put(path, path);
			}
		}
		return aliases;
	}

	public static boolean isNoAggregation(CqnSelect select) {
		// A group by clause alone counts as aggregation.
		AtomicBoolean aggregation = new AtomicBoolean(!select.groupBy().isEmpty());
		CqnVisitor findAggregates = new CqnVisitor() {
			@Override
			public void visit(CqnFunc func) {
				if (AGGREGATES.contains(func.func().toLowerCase(Locale.US))) {
					aggregation.set(true);
				}
			}
		};
		// Only the select list is searched for aggregate functions.
		select.items().forEach(i -> i.ofValue().forEach(slv -> slv.value().accept(findAggregates)));
		return !aggregation.get();
	}

	public static boolean isToOnePath(CdsStructuredType type, List<? extends Segment> segments) {
		// A path with no association is to-one, because allMatch is true on an empty stream. Any
		// target max other than "1" counts as many.
		return associations(type, segments).allMatch(a -> "1".equals(a.getCardinality().getTargetMax()));
	}

	public static boolean isOneToManyPath(CdsStructuredType type, List<? extends Segment> segments) {
		return !isToOnePath(type, segments);
	}

	private static Stream<CdsAssociationType> associations(CdsStructuredType type, List<? extends Segment> segments) {
		List<CdsAssociationType> associations = new ArrayList<>();
		CdsStructuredType current = type;
		for (Segment segment : segments) {
			CdsType t = current.getElement(segment.id()).getType();
			if (t.isAssociation()) {
				associations.add(t.as(CdsAssociationType.class));
				// Navigation continues in the association's target. Segments that are neither
				// associations nor structured leave the current type as it is.
				current = t.as(CdsAssociationType.class).getTarget();
			} else if (t.isStructured()) {
				current = t.as(CdsStructuredType.class);
			}
		}
		return associations.stream();
	}

	/**
	 * @return true if a segment of the ref has a filter with an EXISTS subquery
	 */
	public static boolean hasWhereExistsFilter(CqnStructuredTypeRef ref) {
		if (ref == null) {
			return false;
		}
		AtomicBoolean found = new AtomicBoolean();
		ref.segments().forEach(s -> s.filter().ifPresent(f -> f.accept(new CqnVisitor() {
			@Override
			public void visit(CqnExistsSubquery exists) {
				found.set(true);
			}
		})));
		return found.get();
	}

	/**
	 * @return the CDS type of the value, as far as it can be told
	 */
	public static Optional<CdsBaseType> getCdsType(CdsStructuredType type, CqnValue value) {
		// An explicit type on the value wins over everything derived below.
		if (value.type().isPresent()) {
			return Optional.of(CdsBaseType.cdsType(value.type().get()));
		}
		if (value.isRef()) {
			CqnElementRef ref = value.asRef();
			if (CdsModelUtils.isContextElementRef(ref)) {
				return SessionUtils.type(ref.path());
			}
			// A null type gives empty, and so do elements that are not simple, such as
			// associations and structures.
			return Optional.ofNullable(type).flatMap(t -> CdsModelUtils.findElement(t, ref))
					.map(e -> (CdsType) e.getType()).filter(CdsType::isSimple)
					.map(t -> t.as(CdsSimpleType.class).getType());
		}
		if (value instanceof CqnLiteral<?> literal) {
			return javaType(literal.value());
		}
		if (value instanceof CqnFunc func) {
			String name = func.func().toLowerCase(Locale.US);
			// This matches count, countdistinct and every other function whose name starts with
			// count.
			if (name.startsWith("count")) {
				return Optional.of(CdsBaseType.INT64);
			}
			// min, max and sum take the type of their first argument, and a sum of Short, Integer
			// or Long becomes INT64. avg is left out and gives empty.
			if (AGGREGATES.contains(name) && !func.args().isEmpty() && !"avg".equals(name)) {
				// a sum of integers may exceed the integer type of its argument
				return getCdsType(type, func.args().get(0)).map(t -> "sum".equals(name)
						&& Set.of(Short.class, Integer.class, Long.class).contains(t.javaType()) ? CdsBaseType.INT64 : t);
			}
			// Functions not named here have no known type.
			if (Set.of("tolower", "toupper", "concat", "substring", "trim").contains(name)) {
				return Optional.of(CdsBaseType.STRING);
			}
			return Optional.empty();
		}
		if (value instanceof CqnArithmeticExpression arithmetic) {
			// Only the left operand is used. 1 + 2.5 has a left literal of Integer, so it is typed
			// INTEGER.
			return getCdsType(type, arithmetic.left());
		}
		// Only the first branch is used for the type. A case expression without branches gives
		// empty.
		if (value instanceof CqnCaseExpression caseExpr && !caseExpr.cases().isEmpty()) {
			return getCdsType(type, caseExpr.cases().get(0).value());
		}
		return Optional.empty();
	}

	private static Optional<CdsBaseType> javaType(Object value) {
		CdsBaseType type = null;
		if (value instanceof String) {
			type = CdsBaseType.STRING;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			type = CdsBaseType.INTEGER;
		} else if (value instanceof Long || value instanceof BigInteger) {
			type = CdsBaseType.INTEGER64;
		} else if (value instanceof BigDecimal) {
			type = CdsBaseType.DECIMAL;
		} else if (value instanceof Double || value instanceof Float) {
			type = CdsBaseType.DOUBLE;
		} else if (value instanceof Boolean) {
			type = CdsBaseType.BOOLEAN;
		} else if (value instanceof LocalDate) {
			type = CdsBaseType.DATE;
		} else if (value instanceof LocalTime) {
			type = CdsBaseType.TIME;
		} else if (value instanceof Instant) {
			type = CdsBaseType.TIMESTAMP;
		}
		return Optional.ofNullable(type);
	}

	public static boolean isMediaType(CdsStructuredType type, CqnSelectListValue slv) {
		return slv.value().isRef() && isMediaType(type, slv.value().asRef());
	}

	/**
	 * @return true if the element is annotated as media content
	 */
	public static boolean isMediaType(CdsStructuredType type, CqnElementRef ref) {
		// A null type, or a ref that does not resolve, gives false.
		return type != null && CdsModelUtils.findElement(type, ref)
				.map(e -> e.findAnnotation("Core.MediaType").isPresent()).orElse(false);
	}

	/**
	 * Folds boolean literals: {@code x and true} gives x, {@code x or true} gives true, and a
	 * predicate that is always true or false gives {@link CQL#TRUE} or {@link CQL#FALSE}.
	 */
	public static CqnPredicate simplifyPredicate(CdsStructuredType type, CqnPredicate predicate) {
		if (predicate instanceof CqnConnectivePredicate c) {
			boolean and = c.operator() == CqnConnectivePredicate.Operator.AND;
			List<CqnPredicate> operands = new ArrayList<>();
			for (CqnPredicate p : c.predicates()) {
				CqnPredicate s = simplifyPredicate(type, p);
				if (isTrue(s) || isFalse(s)) {
					// In an and, a false operand decides the whole; in an or, a true operand does.
					// Operands with the other value are neutral and dropped. For example, x or
					// false gives x.
					if (isTrue(s) != and) {
						return s;
					}
				} else {
					operands.add(s);
				}
			}
			// If every operand was dropped, an and gives TRUE and an or gives FALSE.
			if (operands.isEmpty()) {
				return and ? CQL.TRUE : CQL.FALSE;
			}
			// A single remaining operand is returned without a connective around it.
			return operands.size() == 1 ? operands.get(0) : Connective.connective(c.operator(), operands);
		}
		if (predicate instanceof CqnNegation n) {
			CqnPredicate s = simplifyPredicate(type, n.predicate());
			if (isTrue(s)) {
				return CQL.FALSE;
			}
			if (isFalse(s)) {
				return CQL.TRUE;
			}
			// When the inner predicate is unchanged, the original negation object is returned.
			return s == n.predicate() ? n : Negation.not(s);
		}
		// Only comparisons between two boolean literals are folded. Operators other than EQ, IS,
		// NE and IS_NOT throw.
		if (predicate instanceof CqnComparisonPredicate c && c.left() instanceof CqnBooleanLiteral l
				&& c.right() instanceof CqnBooleanLiteral r) {
			boolean equal = l.value().equals(r.value());
			boolean result = switch (c.operator()) {
			case EQ, IS -> equal;
			case NE, IS_NOT -> !equal;
			default -> throw new IllegalArgumentException("Booleans cannot be compared with " + c.operator());
			};
			return result ? CQL.TRUE : CQL.FALSE;
		}
		if (predicate instanceof CqnBooleanLiteral b) {
			return b.value() ? CQL.TRUE : CQL.FALSE;
		}
		return predicate;
	}

	private static boolean isTrue(CqnPredicate p) {
		// This compares by identity, so only the CqnBoolLiteral.TRUE instance counts as true.
		return p == CqnBoolLiteral.TRUE;
	}

	private static boolean isFalse(CqnPredicate p) {
		return p == CqnBoolLiteral.FALSE;
	}

	/**
	 * Compares lists element by element: {@code (a, b) = (1, 2)} gives {@code a = 1 and b = 2}, and
	 * {@code (a, b) <> (1, 2)} gives {@code a <> 1 or b <> 2}.
	 */
	public static CqnPredicate unfold(CqnPredicate predicate) {
		if (predicate instanceof CqnComparisonPredicate c && c.left() instanceof CqnListValue l
				&& c.right() instanceof CqnListValue r) {
			List<CqnValue> left = l.values().toList();
			List<CqnValue> right = r.values().toList();
			// Lists of different sizes cannot be paired, so they throw IllegalArgumentException.
			if (left.size() != right.size()) {
				throw new IllegalArgumentException("Lists of different size cannot be compared: " + predicate.toJson());
			}
			List<CqnPredicate> comparisons = new ArrayList<>();
			for (int i = 0; i < left.size(); i++) {
				comparisons.add(new ComparisonPredicate(left.get(i), c.operator(), right.get(i)));
			}
			// A one-element list gives the plain comparison without a connective.
			if (comparisons.size() == 1) {
				return comparisons.get(0);
			}
			// EQ and IS join the comparisons with and. Every other operator joins them with or.
			boolean all = c.operator() == Operator.EQ || c.operator() == Operator.IS;
			return all ? new Conjunction(comparisons) : new Disjunction(comparisons);
		}
		return predicate;
	}

	/**
	 * @return a type with the elements of the given type and the given elements
	 */
	public static CdsStructuredType addElementsTo(CdsStructuredType type, CdsElementDefinition... elements) {
		return addElementsTo(type, Arrays.asList(elements));
	}

	public static CdsStructuredType addElementsTo(CdsStructuredType type, List<? extends CdsElementDefinition> elements) {
		// The result keeps the qualified name of the given type.
		return CdsElementBuilder.structuredType(type.getQualifiedName(),
				Stream.concat(type.elements(), elements.stream()));
	}

	/**
	 * Replaces the inline items of the query by the items they stand for.
	 */
	public static void unfoldInline(Select<?> query, CdsEntity target) {
		// Queries without inline items are left untouched.
		if (query.items().stream().noneMatch(i -> i instanceof InlineBuilder)) {
			return;
		}
		List<CqnSelectListItem> items = query.items().stream()
				.flatMap(i -> i.unfold(prefix -> elementNames(target, prefix))).collect(Collectors.toList());
		query.columns(items);
	}

	private static Stream<String> elementNames(CdsEntity target, List<Segment> prefix) {
		// An empty prefix means the target itself.
		CdsStructuredType type = prefix.isEmpty() ? target : CdsModelUtils.target(target, prefix);
		// Inline items unfold only to concrete elements that are not associations.
		return type.concreteNonAssociationElements().map(CdsElement::getName);
	}

	/**
	 * Replaces the expands and association refs of a projection by the foreign keys of the
	 * associations the filter accepts; the others are left out.
	 */
	public static Select<?> resolveExpands(CdsModel model, Select<?> query, CdsEntity target,
			ElementSelector.Filter filter) {
		List<CqnSelectListItem> items = new ArrayList<>();
		for (CqnSelectListItem item : query.items()) {
			String assocName = item.isExpand() ? ((CqnExpand) item).ref().firstSegment()
					: item.isRef() ? item.asRef().firstSegment() : null;
			CdsElement assoc = assocName == null ? null
					: target.findElement(assocName).filter(e -> e.getType().isAssociation()).orElse(null);
			// Items that do not name an association are kept as they are. So are refs with more
			// than one segment, such as author.name.
			if (assoc == null || (item.isRef() && item.asRef().size() > 1)) {
				items.add(item);
			} else if (filter.test(assoc)) {
				// The segments of each key path are joined with an underscore: [author, ID]
				// becomes the ref author_ID. Associations the filter rejects are dropped entirely.
				CdsModelUtils.assocKeyPaths(assoc).map(p -> String.join("_", p))
						.forEach(fk -> items.add(ElementRefImpl.element(List.of(RefSegmentImpl.refSegment(fk)))));
			}
		}
		// The query is changed in place and also returned.
		query.columns(items);
		return query;
	}

}
