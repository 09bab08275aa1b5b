/*
 * Renders the FROM clause of a SQL select from a query tree whose root is the last entry of the
 * outer deque. A $DUMMY row type gets the database's pseudo table; otherwise "FROM" is followed by
 * tokens that a traverser collects while visiting the tree. Root nodes become a table or view
 * name, a parenthesized subquery or a table function, each followed by its alias, and association
 * nodes become INNER or LEFT OUTER joins with an ON condition. Table names depend on the shared
 * CTE map, on draft and localized use found in the node's children, and on two hints. Entity
 * parameters and subqueries append bind parameters to the shared params list in the order their
 * placeholders are emitted.
 */
package com.sap.cds.impl.qat;

import com.google.common.collect.Streams;
import com.sap.cds.CqnTableFunction;
import com.sap.cds.impl.Context;
import com.sap.cds.impl.PreparedCqnStmt.CqnParam;
import com.sap.cds.impl.PreparedCqnStmt.Parameter;
import com.sap.cds.impl.draft.DraftUtils;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.impl.sql.SelectStatementBuilder;
import com.sap.cds.impl.sql.TokenToSQLTransformer;
import com.sap.cds.jdbc.spi.SqlMapping;
import com.sap.cds.jdbc.spi.TableFunctionMapper;
import com.sap.cds.jdbc.spi.TableNameResolver;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.hana.CqnHierarchyGenerator;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsSimpleType;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;

import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FromClauseBuilder {
	private static final String INNER = "INNER";
	private static final String LEFT = "LEFT";
	private static final String OUTER = "OUTER";
	private static final String JOIN = "JOIN";
	private static final String ON = "ON";
	private static final String LPAREN = "(";
	private static final String RPAREN = ")";

	private static final String AND = "and";

	private final Context context;
	private final List<Parameter> params;
	private final Map<String, Object> hints;
	/**
	 * Keyed either by a node alias, in which case only the alias is emitted, or by an entity's
	 * qualified name, in which case the CTE's name replaces the table name.
	 */
	private final Map<String, CTE> ctes;

	public FromClauseBuilder(Context context, List<Parameter> params) {
		// With no hints supplied, both hint lookups fall back to false, so draft subqueries and
		// localized views stay enabled.
		this(context, params, new HashMap<>(), Collections.emptyMap());
	}

	public FromClauseBuilder(Context context, List<Parameter> params, Map<String, CTE> ctes,
			Map<String, Object> hints) {
		this.context = context;
		this.params = params;
		this.hints = hints;
		this.ctes = ctes;
	}

	/**
	 * The deque must not be empty; its last entry is the root of the query being rendered, and the
	 * whole deque is passed on so $main refs and nested transformers can see enclosing queries.
	 */
	public Stream<String> sql(Deque<QatSelectableNode> outer) {
		if (outer.getLast().rowType().getQualifiedName().equals("$DUMMY"))
			return context.getDbContext().getStatementResolver().fromPseudoTable();
		ToSQLVisitor v = new ToSQLVisitor(outer);
		QatTraverser.take(v).traverse(outer.getLast());
		return Streams.concat(Stream.of("FROM"), v.sql());
	}

	private SqlMapping getSqlMapping(CdsStructuredType targetType) {
		return context.getDbContext().getSqlMapping(targetType);
	}

	private class ToSQLVisitor implements QatVisitor {
		final Deque<QatSelectableNode> outer;
		/**
		 * Tokens are kept in visit order; sql() may only build this once, and after the traversal
		 * has finished.
		 */
		final Stream.Builder<String> sql = Stream.builder();

		public ToSQLVisitor(Deque<QatSelectableNode> outer) {
			this.outer = outer;
		}

		@Override
		public void visit(QatEntityRootNode root) {
			assertFilterHasNoPaths(root);
			table(root);
		}

		@Override
		public void visit(QatSelectRootNode subquery) {
			subSelect(subquery.select(), subquery.alias());
		}

		@Override
		public void visit(QatTableFunctionRootNode tableFunction) {
			tableFunction(tableFunction.tableFunction(), tableFunction.alias());
		}

		@Override
		public void visit(QatAssociationNode assoc) {
			assertFilterHasNoPaths(assoc);
			// An association in the source path must match, so it is an INNER join filtered on its
			// parent; any other association is a LEFT OUTER join filtered on itself, or is left
			// out entirely when skipJoin is set.
			if (assoc.inSource())
				add(INNER);
			else {
				if (assoc.skipJoin())
					return;
				add(LEFT);
				add(OUTER);
			}
			add(JOIN);
			table(assoc);
			add(ON);
			if (assoc.inSource()) {
				onConditionFilterOnParent(assoc);
			} else {
				onConditionFilterOnTarget(assoc);
			}
		}

		/**
		 * Multi-segment refs in an infix filter are rejected unless they are context refs, or
		 * start with $main while the node is outside the source or the query is nested (outer has
		 * more than one entry). For example, a filter on author.name throws, while $main.title
		 * inside a subquery passes.
		 */
		private void assertFilterHasNoPaths(QatEntityNode node) {
			node.filter().ifPresent(f -> f.accept(new CqnVisitor() {
				@Override
				public void visit(CqnElementRef ref) {
					if (ref.size() > 1 && !CdsModelUtils.isContextElementRef(ref)) {
						if (ref.firstSegment().equals("$main") && (!node.inSource() || outer.size() > 1)) {
							return;
						}
						throw new UnsupportedOperationException("Path " + ref + " in infix filter is not supported");
					}
				}
			}));
		}

		private void onConditionFilterOnParent(QatAssociationNode assoc) {
			onCondition(assoc, (QatEntityNode) assoc.parent());
		}

		private void onConditionFilterOnTarget(QatAssociationNode assoc) {
			onCondition(assoc, assoc);
		}

		/**
		 * With a filter the output is "( on ) and ( filter )", so an OR inside either part cannot
		 * bind across the AND; without one, only the ON condition is rendered.
		 */
		private void onCondition(QatAssociationNode assoc, QatEntityNode filtered) {
			CqnPredicate on = assoc.association().onCondition();
			TokenToSQLTransformer onToSQL = TokenToSQLTransformer.notCollating(context, params, refInOnToAlias(assoc),
					outer, ctes);
			Optional<CqnPredicate> filter = filtered.filter();
			if (filter.isPresent()) {
				add(LPAREN);
				add(onToSQL.toSQL(assoc.entity(), on));
				add(RPAREN);

				TokenToSQLTransformer filterToSQL = TokenToSQLTransformer.notCollating(context, params,
						refInFilterToAlias(filtered), outer, ctes);
				filter.map(filterToSQL::toSQL).ifPresent(f -> {
					add(AND);
					add(LPAREN);
					add(f);
					add(RPAREN);
				});
			} else {
				add(onToSQL.toSQL(on));
			}
		}

		private void add(String txt) {
			sql.add(txt);
		}

		/**
		 * A plain ref becomes the filtered node's alias plus the column of its last segment; a
		 * $main ref takes the alias of the node reached by walking its middle segments from the
		 * source node.
		 */
		private Ref2Column refInFilterToAlias(QatEntityNode entityNode) {
			String alias = entityNode.alias();
			QatSelectableNode mainNode = QatBuilder.findSourceNode(entityNode);
			CdsEntity entity = entityNode.rowType();
			SqlMapping toSql = getSqlMapping(entity);
			return (clause, ref) -> {
				checkRef(ref);
				String tableAlias = ref.size() > 1 && ref.firstSegment().equals("$main") ? alias(mainNode, ref) : alias;
				String elementName = ref.lastSegment();
				return Stream.of(tableAlias + "." + toSql.columnName(elementName));
			};
		}

		/**
		 * Only the segments between the first and the last are walked. For $main.title the loop
		 * does not run and the main node's alias is used; for $main.author.name the child "author"
		 * is looked up first. The node that is reached must be selectable for the cast to hold.
		 */
		private static String alias(QatSelectableNode mainNode, CqnReference ref) {
			QatNode current = mainNode;
			for (int i = 1; i < ref.size() - 1; i++) {
				CqnReference.Segment segment = ref.segments().get(i);
				current = current.child(segment.id(), Optional.empty());
			}
			return ((QatSelectableNode) current).alias();
		}

		/**
		 * A ref whose first segment equals the association name points to the target alias; any
		 * other ref points to the parent alias. For refs with more than one segment the first
		 * segment is dropped. For example, with association author, author.ID becomes the target
		 * alias plus the ID column, while author_ID stays on the parent alias.
		 */
		private Ref2Column refInOnToAlias(QatAssociationNode assoc) {
			String lhs = parentAlias(assoc);
			String rhs = assoc.alias();
			CdsStructuredType lhsType = ((QatStructuredNode) assoc.parent()).rowType();
			CdsEntity rhsType = assoc.rowType();
			SqlMapping lhsToSql = getSqlMapping(lhsType);
			SqlMapping rhsToSql = getSqlMapping(rhsType);
			return (clause, ref) -> {
				checkRef(ref);
				Stream<? extends CqnReference.Segment> streamOfSegments = ref.stream();
				if (ref.size() > 1)
					streamOfSegments = streamOfSegments.skip(1L);
				String alias, columnName;
				if (ref.firstSegment().equals(assoc.name())) {
					alias = rhs;
					columnName = rhsToSql.columnName(streamOfSegments);
				} else {
					alias = lhs;
					columnName = lhsToSql.columnName(streamOfSegments);
				}
				return Stream.of(alias + "." + columnName);
			};
		}

		/**
		 * Only a selectable parent has an alias. An association reached through a structured
		 * element is reported as unsupported, and any other parent type as an internal error.
		 */
		private String parentAlias(QatAssociationNode assoc) {
			QatNode parent = assoc.parent();
			if (parent instanceof QatSelectableNode sn)
				return sn.alias();
			else if (parent instanceof QatStructuredElementNode)
				throw new UnsupportedOperationException(
						"Using association '%s' from structured parent element '%s' is not supported"
								.formatted(assoc.name(), parent.name()));
			else
				throw new IllegalStateException("parent '%s' of association node '%s' has unexpected type %s"
						.formatted(parent.name(), assoc.name(), parent.getClass().getSimpleName()));
		}

		/**
		 * The subquery shares params and ctes, so its bind parameters land in the same list at the
		 * position of its SQL text.
		 */
		private void subSelect(CqnSelect select, String alias) {
			add(LPAREN);
			SQLStatementBuilder.SQLStatement stmt = SelectStatementBuilder
					.forSubquery(context, params, select, ctes, false).build();
			add(stmt.sql());
			add(RPAREN);
			add(alias);
		}

		private void tableFunction(CqnTableFunction tableFunction, String alias) {
			// A hierarchy generator that names a CTE is referenced by that name instead of being
			// rendered inline.
			if (tableFunction instanceof CqnHierarchyGenerator gf)
				add(gf.cteName().orElseGet(() -> renderTableFunction(tableFunction)));
			else
				add(renderTableFunction(tableFunction));
			add(alias);
		}

		private String renderTableFunction(CqnTableFunction tf) {
			TableFunctionMapper mapper = context.getDbContext().getTableFunctionMapper(context, params, tf,
					new HashMap<>());
			return mapper.toSQL();
		}

		/**
		 * Each entity parameter appends a CqnParam carrying its default value and simple type to
		 * params and emits one "?" placeholder. For example, two parameters give "NAME(?,?)",
		 * while none leave the name unchanged. The parameter type is assumed to be a simple type.
		 */
		private String viewName(CdsEntity cdsEntity, EnumSet<DraftUtils.Element> draftElements,
				boolean usesLocalizedElements) {
			String tableName = tableName(cdsEntity, draftElements, usesLocalizedElements);

			String localParams = cdsEntity.params().map(p -> {
				CqnParam param = new CqnParam(p.getName(), p.getDefaultValue().orElse(null));
				param.type(p.getType().as(CdsSimpleType.class).getType());
				params.add(param);
				return "?";
			}).collect(Collectors.joining(","));

			if (!localParams.isEmpty()) {
				tableName += "(" + localParams + ")";
			}

			return tableName;
		}

		/**
		 * The localized resolver is used only when the node touches localized elements and the
		 * ignoreLocalizedViews hint is off. A draft-enabled entity that is not itself a draft view
		 * is replaced by its active-entity expression unless draft subqueries are ignored.
		 */
		private String tableName(CdsEntity cdsEntity, EnumSet<DraftUtils.Element> draftElements,
				boolean usesLocalizedElements) {
			final TableNameResolver resolver;
			if (usesLocalizedElements && !ignoreLocalizedViews())
				resolver = context.getTableNameResolver();
			else
				resolver = new PlainTableNameResolver();

			if (!ignoreDraftSubquery() && DraftUtils.isDraftEnabled(cdsEntity) && !DraftUtils.isDraftView(cdsEntity))
				return DraftUtils.activeEntity(context, resolver, cdsEntity, draftElements);

			return resolver.tableName(cdsEntity);
		}

		private boolean ignoreLocalizedViews() {
			return (boolean) hints.getOrDefault("ignoreLocalizedViews", false);
		}

		private boolean ignoreDraftSubquery() {
			return (boolean) hints.getOrDefault("ignoreDraftSubqueries", false);
		}

		/**
		 * The alias is always emitted; what comes before it is nothing (for an alias keyed CTE),
		 * the CTE name, possibly wrapped for active drafts, or the resolved view name.
		 */
		private void table(QatEntityNode node) {
			if (!ctes.containsKey(node.alias())) {
				CdsEntity entity = node.rowType();
				if (ctes.containsKey(entity.getQualifiedName())) {
					String cteName = ctes.get(entity.getQualifiedName()).name();
					if (!ignoreDraftSubquery() && DraftUtils.isActive(entity))
						cteName = DraftUtils.activeEntity(context, cteName, entity, draftElements(node));
					add(cteName);
				} else {
					String viewName = viewName(entity, draftElements(node), usesLocalizedElements(node));
					add(viewName);
				}
			}
			add(node.alias());
		}

		private Stream<String> sql() {
			return sql.build();
		}
	}

	/**
	 * Collects the draft elements used by direct children: element nodes directly, and
	 * single-segment refs in association ON conditions, which name elements of this entity.
	 */
	private static EnumSet<DraftUtils.Element> draftElements(QatEntityNode node) {
		EnumSet<DraftUtils.Element> draftElements = EnumSet.noneOf(DraftUtils.Element.class);
		for (QatNode child : node.children()) {
			child.accept(new QatVisitor() {
				@Override
				public void visit(QatElementNode elementNode) {
					DraftUtils.draftElement(elementNode.element()).ifPresent(draftElements::add);
				}

				@Override
				public void visit(QatAssociationNode association) {
					QatAssociation assoc = association.association();
					assoc.on().ifPresent(o -> o.accept(new CqnVisitor() {
						@Override
						public void visit(CqnElementRef ref) {
							if (ref.size() == 1)
								DraftUtils.draftElement(ref.lastSegment()).ifPresent(draftElements::add);
						}
					}));
				}
			});
		}
		return draftElements;
	}

	/**
	 * True if the node's own filter, any child element (searched inside structured elements), a
	 * single-segment ON ref or, for associations, an ON ref of the form assocName.element hits a
	 * localized element of the relevant entity. A one-slot array serves as a flag the anonymous
	 * visitors can set.
	 */
	private static boolean usesLocalizedElements(QatEntityNode node) {
		final CdsEntity entity = node.rowType();
		final boolean[] usesLocalized = new boolean[1];
		CqnVisitor checkRefs = new CqnVisitor() {
			@Override
			public void visit(CqnElementRef ref) {
				if (ref.size() == 1 && CdsModelUtils.findElement(entity, ref)
						.map(CdsElementDefinition::isLocalized).orElse(false)) {
					usesLocalized[0] = true;
				}
			}
		};
		QatVisitor vElement = new QatVisitor() {
			@Override
			public void visit(QatStructuredElementNode struct) {
				struct.children().forEach(c -> c.accept(this));
			}

			@Override
			public void visit(QatElementNode element) {
				if (element.element().isLocalized())
					usesLocalized[0] = true;
			}

			@Override
			public void visit(QatAssociationNode assoc) {
				assoc.association().on().ifPresent(o -> o.accept(checkRefs));
			}
		};
		QatVisitor vEntity = new QatVisitor() {
			@Override
			public void visit(QatEntityRootNode root) {
				root.filter().ifPresent(f -> f.accept(checkRefs));
				checkChildNodes(root);
			}

			@Override
			public void visit(QatAssociationNode assoc) {
				assoc.filter().ifPresent(f -> f.accept(checkRefs));
				checkChildNodes(assoc);
				CqnVisitor collectRefs = new CqnVisitor() {
					@Override
					public void visit(CqnElementRef ref) {
						if (ref.size() == 2 && ref.firstSegment().equals(assoc.name()) && assoc.rowType()
								.findElement(ref.lastSegment()).map(CdsElementDefinition::isLocalized).orElse(false))
							usesLocalized[0] = true;
					}
				};
				assoc.association().on().ifPresent(o -> o.accept(collectRefs));
			}

			// Stops visiting further children as soon as a localized use has been found.
			private void checkChildNodes(QatEntityNode node) {
				Iterator<QatNode> iter = node.children().iterator();
				while (!usesLocalized[0] && iter.hasNext())
					iter.next().accept(vElement);
			}
		};
		node.accept(vEntity);
		return usesLocalized[0];
	}

	/**
	 * Context refs such as $now have no table column, so they cannot be mapped to alias.column.
	 */
	private static void checkRef(CqnElementRef ref) {
		if (CdsModelUtils.isContextElementRef(ref))
			throw new IllegalStateException("Can't convert context element ref to column name");
	}

	/**
	 * Ignores localized views and resolves the entity's plain table name through its SQL mapping.
	 */
	private class PlainTableNameResolver implements TableNameResolver {
		@Override
		public String tableName(CdsEntity entity) {
			return getSqlMapping(entity).tableName();
		}
	}
}
