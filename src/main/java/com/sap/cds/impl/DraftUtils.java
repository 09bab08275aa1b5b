/*
 * Supports draft handling for CDS entities. It detects draft-enabled types by annotation and draft
 * views by a "_drafts" name suffix. It builds an SQL subquery over an active table that adds
 * constant or joined draft columns. It also rewrites CQN selects on active entities so
 * IsActiveEntity and HasActiveEntity become literals.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.parser.token.RefSegmentImpl;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class DraftUtils {
	private final static String DRAFT_ANNOTATION = "odata.draft.enabled";
	private final static String DRAFT_PREPARE_ANNOTATION = "Common.DraftNode.PreparationAction";

	private final static String DRAFT = "_drafts";

	/**
	 * Each constant holds the element name that draftElement matches against.
	 */
	public enum Element {
		IS_ACTIVE("IsActiveEntity"), HAS_ACTIVE("HasActiveEntity"), HAS_DRAFT("HasDraftEntity"), DRAFT_UUID("DraftAdministrativeData_DraftUUID");

		private final String name;
		private Element(String name) {
			this.name = name;
		}
	}

	/**
	 * Whether the given type has draft enabled
	 * @param targetType the type
	 * @return whether the given type has draft enabled
	 */
	public static boolean isDraftEnabled(CdsStructuredType targetType) {
		// A missing draft-enabled annotation counts as false; the preparation-action annotation
		// alone also enables drafts.
		return targetType.getAnnotationValue(DRAFT_ANNOTATION, false) || targetType.findAnnotation(DRAFT_PREPARE_ANNOTATION).isPresent();
	}

	public static boolean isDraftView(CdsStructuredType type) {
		// Only the suffix is checked, so "my.Books_drafts" is treated as a draft view.
		return type.getQualifiedName().endsWith(DRAFT);
	}

	/**
	 * Whether the given type is an active draft entity (not a view, has draft enabled)
	 * @param type the type
	 * @return whether the given type is an active draft entity
	 */
	public static boolean isActive(CdsStructuredType type) {
		return isDraftEnabled(type) && !isDraftView(type);
	}

	public static String activeEntity(Context context, TableNameResolver tableResolver, CdsEntity cdsEntity, Set<Element> draftElements) {
		String table = tableResolver.tableName(cdsEntity);
		// With no draft elements requested, the plain table name is used instead of a subquery.
		if (draftElements.isEmpty()) {
			return table;
		} else {
			StringBuilder subquery = new StringBuilder("(SELECT ACTIVE.*");
			if (draftElements.contains(Element.IS_ACTIVE)) {
				subquery.append(", true as IsActiveEntity");
			}
			if (draftElements.contains(Element.HAS_ACTIVE)) {
				subquery.append(", false as HasActiveEntity");
			}

			boolean joinInactive = false;
			if (draftElements.contains(Element.HAS_DRAFT)) {
				// Active rows with no matching draft row get false here rather than null.
				subquery.append(", COALESCE(DRAFT.HasActiveEntity, false) as HasDraftEntity");
				joinInactive = true;
			}

			if (draftElements.contains(Element.DRAFT_UUID)) {
				subquery.append(", DRAFT.DraftAdministrativeData_DraftUUID as DraftAdministrativeData_DraftUUID");
				joinInactive = true;
			}

			subquery.append(" from ");
			subquery.append(table);
			subquery.append(" ACTIVE");


			// The draft table is joined only when HAS_DRAFT or DRAFT_UUID is requested; IS_ACTIVE
			// and HAS_ACTIVE are constants.
			if (joinInactive) {
				// For entity "my.Books" the draft entity looked up is "my.Books_drafts".
				String draftEntityName = cdsEntity.getQualifiedName() + DRAFT;
				String draftTable = tableResolver.tableName(context.getCdsModel().getEntity(draftEntityName));

				subquery.append(" left outer join ");
				subquery.append(draftTable);
				subquery.append(" DRAFT on ");
				subquery.append(on(context, cdsEntity));
			}

			subquery.append(")");

			return subquery.toString();
		}
	}

	private static String on(Context context, CdsEntity cdsEntity) {
		// Keys are sorted for a stable clause, and column names come from the active entity's
		// mapping for both aliases, e.g. keys ID and locale give "ACTIVE.ID = DRAFT.ID AND
		// ACTIVE.locale = DRAFT.locale".
		return
				CdsModelUtils.concreteKeyNames(cdsEntity).stream().sorted()
						.map(e -> cdsEntity.getElement(e))
						.map(e -> context.getDbContext().getSqlMapping(cdsEntity).columnName(e))
						.map(n -> "ACTIVE." + n + " = DRAFT." + n)
						.collect(Collectors.joining(" AND "));
	}

	public static Optional<Element> draftElement(CdsElement element) {
		return draftElement(element.getName());
	}

	public static Optional<Element> draftElement(String name) {
		// Unknown names yield an empty Optional rather than an error.
		for (Element e : Element.values()) {
			if (e.name.equals(name)) {
				return Optional.of(e);
			}
		}
		return Optional.empty();
	}

	/**
	 * Follows subqueries and table functions down to the underlying entity ref; any other source
	 * kind throws.
	 */
	private static boolean isActive(CdsModel model, CqnSource source) {
		if (source.isRef()) {
			return isActive(CdsModelUtils.entity(model, source.asRef()));
		} else if (source.isSelect()) {
			return isActive(model, source.asSelect().from());
		} else if (source.isTableFunction()) {
			return isActive(model, source.asTableFunction().source());
		} else {
			throw new IllegalStateException("Unsupported source");
		}
	}

	public static CqnSelect resolveConstantElements(CdsModel model, CdsStructuredType target, CqnSelect select) {
		// Selects whose innermost source is not an active entity are returned unchanged.
		if (!isActive(model, select.from())) {
			return select;
		} else {
			return CQL.copy(select, new ReplaceIsActiveModifier(model));
		}
	}

	private static final class ReplaceIsActiveModifier implements Modifier {
		private final CdsModel model;

		public ReplaceIsActiveModifier(CdsModel model) {
			this.model = model;
		}

		@Override
		public CqnStructuredTypeRef ref(CqnStructuredTypeRef ref) {
			// type tracks the entity of the current segment and is advanced with getTargetOf, so
			// each filter is checked against its own segment's type.
			CdsStructuredType type = model.getEntity(ref.firstSegment());
			List<CqnReference.Segment> original = ref.segments();
			List<CqnReference.Segment> copy = new ArrayList<>(original.size());
			boolean changed = false;
			Iterator<CqnReference.Segment> iter = original.iterator();
			CqnReference.Segment seg = iter.next();
			while (true) {
				CqnReference.Segment s = seg;
				if (isActive(type) && seg.filter().isPresent()) {
					// ref@(filter)
					CqnPredicate filter = CQL.copy(seg.filter().get(), new ReplaceIsActiveModifier(model));
					s = RefSegmentImpl.refSegment(seg.id(), filter);
					changed = true;
				}
				copy.add(s);
				if (!iter.hasNext()) {
					// The original ref object is returned when no segment filter was rewritten.
					return changed ? CQL.to(copy).asRef() : ref;
				}
				seg = iter.next();
				type = type.getTargetOf(seg.id());
			}
		}

		@Override
		public CqnValue ref(CqnElementRef ref) {
			// On active rows IsActiveEntity is true and HasActiveEntity is false, matching the
			// constants emitted by activeEntity.
			return switch (ref.path()) {
			case "IsActiveEntity" -> CqnBoolLiteral.TRUE;
			case "HasActiveEntity" -> CqnBoolLiteral.FALSE;
			default -> ref;
			};
		}
	}
}
