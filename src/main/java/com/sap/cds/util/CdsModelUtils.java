package com.sap.cds.util;

import com.google.common.annotations.VisibleForTesting;
import com.sap.cds.CdsException;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference.Segment;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.reflect.impl.CdsElementBuilder;
import com.sap.cds.reflect.impl.CdsSimpleTypeBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsModelUtils {
	
	private static final String DEFAULT_SEARCH_ELEMENT = "Search.defaultSearchElement" ;
	private static final String CASCADE = "Search.cascade";

	private static final Logger logger = LoggerFactory.getLogger(CdsModelUtils.class);
	
	private static final Set<String> CONTEXT_EXCLUDES = Set.of("$self", "$outer", "$main", "$key");

	private CdsModelUtils() {};
	
	/**
	 * Tells if an association is single valued.
	 * 
	 * @param associationElement
	 * @return
	 */
	public static boolean isSingleValued(CdsType associationElement) {
		// Only a target maximum of exactly "1" counts as single valued; "*" or any other bound
		// yields false. The cast assumes the type is an association.
		return	associationElement.as(CdsAssociationType.class).getCardinality().getTargetMax().equals("1");
	}
	

	/**
	 * Returns the key names of an entity.
	 * 
	 * @param entity
	 * @return
	 */
	public static Set<String> keyNames(CdsStructuredType entity) {
		// Keys reached through associations are flattened. For example, key author pointing to an
		// entity with key ID gives author_ID.
		return resolveKeys(entity).collect(Collectors.toSet());
	}

	private static Stream<String> resolveKeys(CdsStructuredType entity) {
		return entity.keyElements().flatMap(CdsModelUtils::resolveKeys);
	}

	/**
	 * If an element is an association, get it's target entity's keys and prefix them with the element name.
	 * 
	 * @param element
	 * @return a {@link Stream} of Strings containing all keys of the passed element.
	 */
	private static Stream<String> resolveKeys(CdsElement element) {
		// Recurses into the target's keys, so chained key associations nest their prefixes, e.g.
		// a_b_ID. A cycle of key associations would never end.
		if (element.getType().isAssociation()) {
			return resolveKeys(element.getType().as(CdsAssociationType.class).getTarget())
					.map(k -> element.getName() + "_" + k);
		}
		return Stream.of(element.getName());
	}

	/**
	 * Returns an {@link CdsElement element} of an {@link CdsEntity entity} described by a {@link CqnElementRef element reference}.
	 * <p>
	 * For example searches the element <code>cover</code> in <code>book</code> which is described by the reference <code>book.cover</code>.
	 * 
	 * @param root
	 * @param ref
	 * @return requested element
	 * @throws CdsException if no element could found
	 */
	public static CdsElement element(CdsStructuredType root, CqnElementRef ref) {
		return element(root, ref.segments());
	}

	/**
	 * Follows the path through associations and structured elements.
	 */
	public static CdsElement element(CdsStructuredType root, List<? extends Segment> segments) {
		CdsStructuredType entity = root;
		
		Iterator<? extends Segment> iter = segments.iterator();
		
		// the root entity might be given as first segment, too
		boolean firstSegment = true;
		
		while(iter.hasNext()) {
			Segment segment = iter.next();
			
			// The root's qualified name is skipped only when it is the very first segment. Later
			// segments with the same name are treated as navigations.
			if(firstSegment && segment.id().equals(root.getQualifiedName())) {
				firstSegment = false;
				continue;
			}
			
			// The last segment names the element itself. Every earlier segment must be an
			// association to navigate through.
			if (!iter.hasNext()) {
				return entity.getElement(segment.id());
			}
			
			// TODO throw more specific exception if no target is entity found?
			CdsType type = entity.getElement(segment.id()).getType();
			entity = type.isAssociation() ? entity.getTargetOf(segment.id()) : type.as(CdsStructuredType.class);
			firstSegment = false;
		}
		// Reached only when the reference is empty or holds nothing but the root name.
		throw new CdsException("Cannot find element "+segments+" of entity "+root);
	}

	public static Optional<CdsElement> findElement(CdsStructuredType root, CqnElementRef ref) {
		try {
			return Optional.of(element(root, ref));
		} catch (CdsException e) {
			return Optional.empty();
		}
	}

	/**
	 * The writes that can go on from an entity to the targets of its associations.
	 */
	public enum CascadeType {
		INSERT, UPDATE, DELETE
	}

	/**
	 * @return true if the write goes on to the target: compositions cascade all writes, other
	 *         associations those they are annotated with, @cascade.all or, for example,
	 *         @cascade.insert
	 */
	public static boolean isCascading(CascadeType type, CdsElement association) {
		CdsAssociationType assoc = association.getType();
		return assoc.isComposition() || association.getAnnotationValue("cascade.all", false)
				|| association.getAnnotationValue("cascade." + type.name().toLowerCase(Locale.US), false);
	}

	/**
	 * @return the entity at the end of the path of associations
	 */
	public static CdsEntity target(CdsStructuredType root, List<? extends Segment> segments) {
		CdsStructuredType type = root;
		for (Segment segment : segments) {
			type = type.getTargetOf(segment.id());
		}
		return (CdsEntity) type;
	}

	public static boolean isToMany(CdsType association) {
		return !isSingleValued(association);
	}

	/**
	 * @return the concrete key names of the target of the association
	 */
	public static Set<String> targetKeys(CdsElement association) {
		return concreteKeyNames(association.getType().as(CdsAssociationType.class).getTarget());
	}

	/**
	 * @return the names of the key elements that are columns: neither virtual nor associations
	 */
	public static Set<String> concreteKeyNames(CdsStructuredType type) {
		return type.keyElements().filter(e -> !e.isVirtual() && !e.getType().isAssociation())
				.map(CdsElement::getName).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * @return the elements of the entity that are columns of its table
	 */
	public static Stream<CdsElement> columnsOf(CdsEntity entity) {
		return entity.concreteNonAssociationElements();
	}

	/**
	 * @return true if the ref reads a variable of the session, such as $now or $user.id
	 */
	public static boolean isContextElementRef(CqnElementRef ref) {
		String first = ref.firstSegment();
		return first.startsWith("$") && !CONTEXT_EXCLUDES.contains(first);
	}

	/**
	 * @return true if the entity is a view that exists only in the model and is read through its
	 *         query
	 */
	public static boolean isRuntimeView(CdsModel model, CdsEntity entity) {
		return entity.query().isPresent() && entity.getAnnotationValue("cds.persistence.skip", false);
	}

	/**
	 * @return true for a to-one association without an on-condition, whose foreign keys are
	 *         elements of the source
	 */
	public static boolean managedToOne(CdsType type) {
		if (!type.isAssociation()) {
			return false;
		}
		CdsAssociationType assoc = type.as(CdsAssociationType.class);
		return assoc.onCondition().isEmpty() && "1".equals(assoc.getCardinality().getTargetMax());
	}

	/**
	 * @return the paths from the association to the keys of its target, such as [author, ID]
	 */
	public static Stream<List<String>> assocKeyPaths(CdsElement assoc) {
		CdsAssociationType type = assoc.getType();
		return type.keys().flatMap(k -> k.getType().isAssociation() ? assocKeyPaths(k) : Stream.of(List.of(k.getName())))
				.map(path -> {
					List<String> p = new ArrayList<>(path);
					p.add(0, assoc.getName());
					return p;
				});
	}

	/**
	 * @return an element with the given name and the type of the expression
	 */
	public static CdsElementDefinition defineElement(CdsStructuredType rowType, CqnValue expression, String name) {
		CdsType type = CqnStatementUtils.getCdsType(rowType, expression)
				.<CdsType>map(CdsSimpleTypeBuilder::simpleType).orElseGet(CdsSimpleTypeBuilder::undefinedType);
		return CdsElementBuilder.element(name).type(type).build();
	}
	
	@VisibleForTesting
	static Stream<CdsElement> searchableAnnotatedElements(CdsEntity entity) {
		return entity.concreteNonAssociationElements().filter(isDeclaredSearchElement());
	}
	
	private static boolean hasSearchableAnnotatedElements(CdsEntity entity) {
		return entity.concreteNonAssociationElements().anyMatch(isDeclaredSearchElement());
	}

	private static Predicate<? super CdsElement> isDeclaredSearchElement() {
		return t -> t.annotations().anyMatch(annotatedWith(DEFAULT_SEARCH_ELEMENT));
	}

	private static Stream<CdsElement> associationsCascadingSearch(CdsEntity entity) {
		return entity.associations().filter(isCascadingSearch());
	}

	private static Predicate<? super CdsElement> isCascadingSearch() {
		return t -> t.annotations().anyMatch(annotatedWith(CASCADE));
	}
	
	private static Predicate<? super CdsAnnotation<?>> annotatedWith(String annotationName) {
		// The annotation counts only when its value is Boolean true. A false value or a
		// non-Boolean value leaves the element out.
		return a -> annotationName.equals(a.getName()) && Boolean.TRUE.equals(a.getValue());
	}
	
	@VisibleForTesting
	static Stream<CdsElement> elementsOfTypeString(CdsEntity entity) {
		return entity.elementsOfType(CdsSimpleType.class).filter(t -> isElementOfType(t, CdsBaseType.STRING));
	}
	
	public static Collection<ElementRef<?>> searchableElementRefs(CdsEntity entity) {
		return searchableRefSegments(entity).map(ElementRefImpl::element).collect(Collectors.toList());
	}

	private static Stream<List<Segment>> searchableRefSegments(CdsEntity entity) {
		logger.debug("Processing entity {}", entity.getName());
		Stream<CdsElement> searchableElements;
		// Annotated elements replace the String fallback entirely. A single
		// @Search.defaultSearchElement hides every other String element.
		if (hasSearchableAnnotatedElements(entity)) {
			searchableElements = searchableAnnotatedElements(entity);
		} else {
			// search for all elements of type cds.String
			logger.debug("No annotated elements found. Returning elements of type cds.String.");
			searchableElements = elementsOfTypeString(entity);
		}
		
		// searchableElements contains "leaf" elements only (no navigations => no flatten required)
		Stream<List<Segment>> elements = searchableElements.map(e -> segments(e));
		
		// cascading search in all @Search.cascade associations and merge them
		Stream<List<Segment>> associations = associationsCascadingSearch(entity).flatMap(e -> searchableSegmentsForAssociations(e));
		
		return Stream.concat(elements, associations);
	}

	private static Stream<List<Segment>> searchableSegmentsForAssociations(CdsElement e) {
		logger.debug("Processing annotated searchable association {}.", e);
		CdsEntity target = e.getType().as(CdsAssociationType.class).getTarget();
		Segment assoc = segment(e);
		// Each target path gets the association segment added at its front, e.g. [title] becomes
		// [author, title]. Deeper cascades add one segment per level.
		return searchableRefSegments(target).map(s -> prefix(assoc,s));
	}

	private static List<Segment> prefix(Segment prefix, List<Segment> segments) {
		// Changes the list in place, so a segment list must not be shared between paths.
		// segments() builds a fresh LinkedList for each path so that inserting at the front is
		// cheap.
		segments.add(0, prefix);
		return segments;
	}

	private static Segment segment(CdsElement e) {
		return RefSegmentImpl.refSegment(e.getName());
	}

	private static List<Segment> segments(CdsElement e) {
		List<Segment> segments = new LinkedList<>();
		segments.add(segment(e));
		return segments;
	}
	
	private static boolean isElementOfType(CdsElement el, CdsBaseType type) {
		// Compares by CDS type name. The caller must pass only simple-typed elements, because the
		// cast throws otherwise.
		return ((CdsSimpleType)el.getType()).getType().cdsName().equals(type.cdsName());
	}

	public static List<CdsEntity> entities(CdsModel model, List<Segment> segments) {
		// create new list with correct size
		List<CdsEntity> entities = new ArrayList<>(segments.size());
		Iterator<Segment> iter = segments.iterator();
		
		// first resolve root via model lookup
		if (iter.hasNext()) {
			// The first segment must name a model entity. Each following segment is an association
			// on the previous entity, so the result has one entity per segment.
			CdsEntity e = model.getEntity(iter.next().id());
			entities.add(e);
			
			// now navigate from root to target returning every step
			while (iter.hasNext()) {
				e = e.getTargetOf(iter.next().id());
				entities.add(e);
			}
		}
		return entities;
	}
	
	public static List<CdsEntity> entities(CdsEntity root, List<Segment> segments) {
		LinkedList<CdsEntity> entities = new LinkedList<>();
		entities.add(root);

		boolean firstSegment = true;
		for (Segment seg : segments) {
			// This skips only a leading root name. firstSegment stays true through the skip, so a
			// root name that is repeated is also skipped.
			if (firstSegment && ((root.getQualifiedName()).equals(seg.id()) )) {
				continue;
			}
			entities.add(entities.getLast().getTargetOf(seg.id()));
			firstSegment = false;
		}
		return entities;
	}

	public static CdsEntity entity(CdsEntity root, List<Segment> segments) {
		// The cast holds because entities(CdsEntity, List) always returns a LinkedList, and that
		// list is never empty because the root is added first.
		return ((LinkedList<CdsEntity>) entities(root, segments)).getLast();
	}

	public static CdsEntity entity(CdsModel model, List<Segment> segments) {
		// The first segment resolves the root and then matches its qualified name, so it is
		// skipped rather than navigated.
		CdsEntity entity = model.getEntity(segments.get(0).id());

		return entity(entity, segments);
	}

	public static CdsEntity entity(CdsModel model, CqnStructuredTypeRef ref) {
		CdsEntity entity = model.getEntity(ref.firstSegment());

		return entity(entity, ref.segments());
	}

	/**
	 * Returns if the given association is "reverse", that is the FK relation is
	 * maintained by the target entity.
	 * 
	 * @param assoc
	 * @return
	 */
	public static boolean isReverseAssociation(CdsElement assoc) {
		CdsAssociationType association = (CdsAssociationType) assoc.getType();
		
		// reverse is a collection valued association
		if (association.getCardinality().getTargetMax().equalsIgnoreCase("*")) {
			return true;
		}

		return referencesAllKeysOfSource(assoc);
	}
	
	private static boolean referencesAllKeysOfSource(CdsElement assoc) {
		CdsAssociationType association = (CdsAssociationType) assoc.getType();

		Optional<CqnPredicate> onCond = association.onCondition();
		if (!onCond.isPresent()) {
			return false;
		}

		// A fresh mutable set, which the visitor removes from.
		Set<String> sourceKeys = CdsModelUtils.keyNames((CdsStructuredType) assoc.getDeclaringType());

		CqnVisitor visitor = new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				// A $self reference counts as covering all source keys.
				if (ref.lastSegment().equals("$self")) {
					sourceKeys.clear();
				} else if (ref.segments().size() == 1) {
					sourceKeys.remove(ref.lastSegment());
				}
			}
		};

		onCond.get().accept(visitor);

		return sourceKeys.isEmpty();
	}

}
