/*
 * Implements the data store on top of a ConnectedClient. Each statement is checked against its
 * entity, normalized, prepared once by the client and run once for each set of parameter values.
 * Selects first resolve inline counts, transformations and searches. Inserts are split into flat
 * inserts per composition. Updates and upserts whose entries hold association data go through the
 * deep update splitter, whose operations call back into execute. Deletes first cascade along
 * compositions. Each call reads the current context, which setSessionContext replaces, so later
 * calls see the new session.
 */
package com.sap.cds.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.sap.cds.CdsDataStore;
import com.sap.cds.Result;
import com.sap.cds.Row;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.EntityCascader.EntityOperation;
import com.sap.cds.impl.EntityCascader.EntityOperation.Operation;
import com.sap.cds.impl.EntityCascader.EntityOperations;
import com.sap.cds.impl.builder.model.ExpressionImpl;
import com.sap.cds.impl.sql.DeleteStatementBuilder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnAnalyzer;
import com.sap.cds.ql.cqn.CqnDelete;
import com.sap.cds.ql.cqn.CqnInsert;
import com.sap.cds.ql.cqn.CqnLimit;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.CqnUpsert;
import com.sap.cds.ql.cqn.transformation.CqnAncestorsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnDescendantsTransformation;
import com.sap.cds.ql.cqn.transformation.CqnSearchTransformation;
import com.sap.cds.ql.cqn.transformation.CqnTransformation;
import com.sap.cds.ql.impl.CqnNormalizer;
import com.sap.cds.ql.impl.DeepInsertSplitter;
import com.sap.cds.ql.impl.DeepUpdateSplitter;
import com.sap.cds.ql.impl.DeleteBuilder;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.UpdateBuilder;
import com.sap.cds.ql.impl.XsertBuilder;
import com.sap.cds.ql.impl.transformations.FilterTrafo;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsModelUtils.CascadeType;
import com.sap.cds.util.CqnStatementUtils;

/**
 * Runs statements through a client in the session of its context. Positional parameter values are
 * passed to the client under their positions, "0", "1", ...
 */
public class CdsDataStoreImpl implements CdsDataStore {

	/**
	 * Not final: setSessionContext replaces it, and each validator, normalizer and resolver is
	 * built from the current value.
	 */
	private Context context;
	private final ConnectedClient client;

	public CdsDataStoreImpl(Context context, ConnectedClient client) {
		this.context = context;
		this.client = client;
	}

	@Override
	public Result execute(CqnSelect select, Object... paramValues) {
		// All positional values form one value set, so the query runs once.
		return execute(select, positional(paramValues));
	}

	@Override
	public Result execute(CqnSelect select, Map<String, ?> namedValues) {
		// A single value set, so the query runs once.
		return execute(select, List.of(namedValues));
	}

	@Override
	public Result execute(CqnSelect select, Iterable<? extends Map<String, ?>> valueSets) {
		// The entity is null for a select whose source is not a ref, such as a subquery.
		validator().validate(select, entity(select));
		// For an inline count a count query runs first, with the same value sets, and its counts
		// are summed. Two value sets that match 3 and 4 rows give an inline count of 7. The query
		// itself then runs on a fresh copy.
		if (select instanceof SelectBuilder<?> builder && builder.hasInlineCount()) {
			// Without limit and order the count covers every matching row, not only one page.
			SelectBuilder<?> all = SelectBuilder.copy(select).limit((CqnLimit) null).orderBy(List.of());
			long count = execute(Select.from(all).columns(CQL.count().as("count")), valueSets).stream()
					.mapToLong(r -> ((Number) r.get("count")).longValue()).sum();
			return ResultImpl.query(execute(SelectBuilder.copy(select), valueSets).list(), count);
		}
		// Searches nested in the transformations become filters before the statement resolver
		// rewrites the copy into plain CQN.
		if (!select.transformations().isEmpty()) {
			SelectBuilder<?> copy = SelectBuilder.copy(select);
			copy.transformations().clear();
			copy.transformations(resolveSearches(select, select.transformations()));
			select = context.getDbContext().getStatementResolver().applyTransformations(context.getCdsModel(), copy);
		}
		// A search on the select itself is resolved with the session's locale.
		if (select.search().isPresent()) {
			select = context.getDbContext()
					.createSearchResolver(context.getCdsModel(), context.getSessionContext().getLocale())
					.resolve(SelectBuilder.copy(select));
		}
		// Prepared once and reused for every value set; with no value sets the result is empty.
		PreparedCqnStatement pstmt = client.prepare(new CqnNormalizer(context).normalize(select));
		List<Row> rows = new ArrayList<>();
		for (Map<String, ?> values : valueSets) {
			// Rows of all runs are joined in the order of the value sets; the lock flag is true
			// when the select asks for a lock.
			client.executeQuery(pstmt, values(values), this, select.getLock().isPresent()).result().forEach(rows::add);
		}
		return ResultImpl.query(rows);
	}

	/**
	 * @return the transformations with their searches, also those that select the start nodes of
	 *         a hierarchy subset, resolved into filters, as the search of a select is
	 */
	private List<CqnTransformation> resolveSearches(CqnSelect select, List<? extends CqnTransformation> transformations) {
		// Works recursively: a search is turned into the where that the search resolver builds for
		// a select on the same source, and ancestors and descendants are rebuilt with their nested
		// transformations resolved. orElseThrow fails if the resolver yields no where.
		return transformations.stream().map(t -> switch (t) {
		case CqnSearchTransformation search -> FilterTrafo.filter(context.getDbContext()
				.createSearchResolver(context.getCdsModel(), context.getSessionContext().getLocale())
				.resolve(SelectBuilder.from(select.from()).search(search.search())).where().orElseThrow());
		case CqnAncestorsTransformation a -> new Ancestors(resolveSearches(select, a.transformations()),
				a.distanceFromStart(), a.keepStart());
		case CqnDescendantsTransformation d -> new Descendants(resolveSearches(select, d.transformations()),
				d.distanceFromStart(), d.keepStart());
		default -> t;
		}).toList();
	}

	/**
	 * Carries the resolved nested transformations, with the original distance and keepStart.
	 */
	private record Ancestors(List<CqnTransformation> transformations, int distanceFromStart, boolean keepStart)
			implements CqnAncestorsTransformation {
	}

	private record Descendants(List<CqnTransformation> transformations, int distanceFromStart, boolean keepStart)
			implements CqnDescendantsTransformation {
	}

	@Override
	public Result execute(CqnSelect select, Iterable<? extends Map<String, ?>> valueSets, int maxBatchSize) {
		return execute(select, valueSets);
	}

	/**
	 * The entries are split into inserts into the entities of their compositions, which run
	 * parents first; the foreign keys of the children are set from their parents.
	 */
	@Override
	public Result execute(CqnInsert insert) {
		CdsEntity entity = entity(insert);
		validator().validate(insert, entity);
		List<Map<String, Object>> entries = insert.entries();
		// Each flat insert is prepared and run with its own entries, in the order the splitter
		// returns.
		for (Insert flat : new DeepInsertSplitter(entity, getSessionContext(), Map.of()).split(entries)) {
			client.executeUpdate(client.prepare(flat), flat.entries());
		}
		// The result holds the entries as given, nested data included, not the flat inserts.
		return ResultImpl.insert(entries);
	}

	@Override
	public Result execute(CqnUpsert upsert) {
		CdsEntity entity = entity(upsert);
		validator().validate(upsert, entity);
		// Deep as soon as any entry has a key named after an association of the entity.
		if (isDeep(upsert.entries(), entity)) {
			// Upserts have no where, so only the ref gives target keys.
			run(new DeepUpdateSplitter(this).computeOperations(entity, upsert, targetKeys(upsert.ref(), Optional.empty())));
			return ResultImpl.insert(upsert.entries());
		}
		List<Map<String, Object>> entries = upsert.entries();
		// The entries {ID,title}, {ID,title}, {ID,stock} give two runs of sizes 2 and 1; when one
		// run holds all entries, the original statement is prepared unchanged.
		for (List<Map<String, Object>> run : sameElements(entries)) {
			client.executeUpdate(client.prepare(run.size() == entries.size() ? upsert : XsertBuilder.copy(upsert).entries(run)), run);
		}
		return ResultImpl.insert(entries);
	}

	@Override
	public Result execute(CqnUpdate update, Object... paramValues) {
		return execute(update, positional(paramValues));
	}

	@Override
	public Result execute(CqnUpdate update, Map<String, ?> namedValues) {
		return execute(update, List.of(namedValues));
	}

	/**
	 * Each entry is updated once with each set of parameter values, in the rows that the where
	 * selects and whose keys the entry holds.
	 */
	@Override
	public Result execute(CqnUpdate update, Iterable<? extends Map<String, ?>> valueSets) {
		CdsEntity entity = entity(update);
		validator().validate(update, entity);
		if (isDeep(update.entries(), entity)) {
			// Target keys come from both the ref and the where.
			return ResultImpl.rowCount(run(new DeepUpdateSplitter(this).computeOperations(entity, update, targetKeys(update.ref(), update.where()))));
		}
		LongStream.Builder counts = LongStream.builder();
		for (List<Map<String, Object>> run : sameElements(update.entries())) {
			// When every entry holds all the keys, byKeys adds key parameters to the where, so
			// each data row updates its own row.
			CqnUpdate statement = new CqnNormalizer(context).normalize(byKeys(UpdateBuilder.copy(update).entries(run), entity));
			List<Map<String, Object>> data = new ArrayList<>();
			// One data row per entry and value set, grouped by entry: 2 entries and 3 value sets
			// give 6 rows. Entry values override parameters of the same name.
			for (Map<String, Object> entry : run) {
				for (Map<String, ?> values : valueSets) {
					Map<String, Object> merged = values(values);
					merged.putAll(entry);
					data.add(merged);
				}
			}
			// The counts of all runs are appended in order, one per data row.
			Arrays.stream(client.executeUpdate(client.prepare(statement), data)).forEach(counts::add);
		}
		return ResultImpl.rowCount(counts.build().toArray());
	}

	/**
	 * @return the entries in runs, in their order, of entries with the same elements, so that the
	 *         statement of a run sets no element that one of its entries lacks
	 */
	private static List<List<Map<String, Object>>> sameElements(List<Map<String, Object>> entries) {
		// Only neighbouring entries are grouped: {a}, {b}, {a} give three runs. An empty list
		// gives no runs, so no statement runs.
		List<List<Map<String, Object>>> runs = new ArrayList<>();
		for (Map<String, Object> entry : entries) {
			if (runs.isEmpty() || !runs.getLast().getFirst().keySet().equals(entry.keySet())) {
				runs.add(new ArrayList<>());
			}
			runs.getLast().add(entry);
		}
		return runs;
	}

	private static boolean isDeep(List<Map<String, Object>> entries, CdsEntity entity) {
		// Only top-level keys are checked.
		return entity.associations().anyMatch(a -> entries.stream().anyMatch(e -> e.containsKey(a.getName())));
	}

	private Map<String, Object> targetKeys(CqnStructuredTypeRef ref, Optional<CqnPredicate> where) {
		SelectBuilder<?> select = SelectBuilder.from(ref);
		where.ifPresent(select::where);
		// Copied into a HashMap so the keys whose value is null can be removed without changing
		// the analyzer's map.
		Map<String, Object> keys = new HashMap<>(CqnAnalyzer.create(context.getCdsModel()).analyze(select).targetKeys());
		keys.values().removeIf(Objects::isNull);
		return keys;
	}

	/**
	 * Runs the operations that a deep update or upsert splits into: deletes first, then the writes.
	 *
	 * @return the rows the operations on the target entity changed
	 */
	private long[] run(EntityOperations operations) {
		// Every operation of one kind runs before the next kind starts: deletes, then inserts,
		// upserts, update-or-inserts and updates.
		for (Operation type : List.of(Operation.DELETE, Operation.INSERT, Operation.UPSERT, Operation.UPDATE_OR_INSERT,
				Operation.UPDATE)) {
			operations.filter(type).forEach(this::run);
		}
		return operations.updateCount();
	}

	private void run(EntityOperation op) {
		CdsEntity target = op.targetEntity();
		// The ref selects the row by its target keys and then follows the path, if there is one.
		StructuredType<?> ref = CQL.entity(target.getQualifiedName()).matching(op.targetKeys());
		if (op.path() != null) {
			ref = ref.to(op.path());
		}
		Map<String, Object> values = new HashMap<>(op.updateValues());
		// Key values are dropped from the values to set, so keys are never updated.
		values.keySet().removeAll(op.targetKeys().keySet());
		// An UPDATE with no values left runs no statement and counts one row for a root operation
		// and zero otherwise.
		switch (op.operation()) {
		case INSERT -> op.inserted(execute(Insert.into(target).entry(op)).single());
		case UPSERT -> op.updated(execute(Upsert.into(target).entry(op)).single(), 1);
		case UPDATE_OR_INSERT -> {
			// Inserts only when the update changed no row.
			if (update(op, ref, values) == 0) {
				op.inserted(execute(Insert.into(target).entry(op)).single());
			}
		}
		// the splitter read the rows of the root operations, so they exist
		case UPDATE -> op.updated(Map.of(), values.isEmpty() ? (op.isRootOp() ? 1 : 0) : update(op, ref, values));
		// One empty value set, so the delete runs exactly once.
		case DELETE -> delete(DeleteBuilder.from(ref), List.of(Map.of()));
		default -> {
		}
		}
	}

	/**
	 * Updates the row with the keys of the operation, or the rows its path reaches from there.
	 */
	private long update(EntityOperation op, StructuredType<?> ref, Map<String, Object> values) {
		// With a path, the entity updated is the path's target.
		CdsEntity entity = op.path() == null ? op.targetEntity() : op.targetEntity().getTargetOf(op.path());
		// With a path, the keys of the rows it reaches are read first and each row is updated by
		// its keys; three reached rows, one changed each, give 3.
		List<? extends Map<String, Object>> keySets = op.path() == null ? List.of(op.targetKeys())
				: execute(Select.from(ref).columns(CdsModelUtils.concreteKeyNames(entity).stream().map(CQL::get))).list();
		return keySets.stream().mapToLong(keys -> execute(Update.entity(entity).data(values).matching(keys)).rowCount())
				.sum();
	}

	private static CqnUpdate byKeys(CqnUpdate update, CdsEntity entity) {
		Set<String> keys = CdsModelUtils.concreteKeyNames(entity);
		// The update stays as it is if the entity has no keys or some entry lacks one of them.
		if (keys.isEmpty() || !update.entries().stream().allMatch(e -> e.keySet().containsAll(keys))) {
			return update;
		}
		return UpdateBuilder.copy(update).where(ExpressionImpl.byParams(keys).and(update.where().orElse(null)));
	}

	@Override
	public Result execute(CqnDelete delete, Object... paramValues) {
		return execute(delete, positional(paramValues));
	}

	@Override
	public Result execute(CqnDelete delete, Map<String, ?> namedValues) {
		return execute(delete, List.of(namedValues));
	}

	/**
	 * First deletes the rows that the compositions of the deleted rows reach, deepest first.
	 */
	@Override
	public Result execute(CqnDelete delete, Iterable<? extends Map<String, ?>> valueSets) {
		CdsEntity entity = entity(delete);
		validator().validate(delete, entity);
		CqnDelete normalized = new CqnNormalizer(context).normalize(delete);
		// A where with path expressions is rewritten to select the rows by their keys.
		if (CqnStatementUtils.containsPathExpression(normalized.where())) {
			normalized = DeleteBuilder.from(normalized.ref())
					.where(DeleteStatementBuilder.keysIn(entity, normalized.ref(), normalized.where()));
		}
		// Every composition path is deleted with the same value sets. When cascade returns false
		// the exception is thrown and the main delete does not run.
		boolean cascaded = Cascader.create(CascadeType.DELETE, entity).from(normalized.ref()).where(normalized.where())
				.cascade(path -> delete(DeleteBuilder.from(path), valueSets));
		if (!cascaded) {
			throw new UnsupportedOperationException("Cannot cascade the delete from " + entity.getQualifiedName()
					+ " along a cycle of compositions or with an exists condition");
		}
		return delete(normalized, valueSets);
	}

	private Result delete(CqnDelete delete, Iterable<? extends Map<String, ?>> valueSets) {
		// Each value set is copied and becomes one batch row of the prepared delete.
		List<Map<String, Object>> data = StreamSupport.stream(valueSets.spliterator(), false)
				.map(CdsDataStoreImpl::values).collect(Collectors.toList());
		return ResultImpl.rowCount(client.executeUpdate(client.prepare(delete), data));
	}

	@Override
	public SessionContext getSessionContext() {
		return context.getSessionContext();
	}

	@Override
	public void setSessionContext(SessionContext session) {
		// The client is given the session first; the new context keeps the model, database context
		// and configuration.
		client.setSessionContext(session);
		context = ContextImpl.context(context.getCdsModel(), context.getDbContext(), session,
				context.getDataStoreConfiguration());
	}

	@Override
	public void deleteAll(Stream<CdsEntity> entities) {
		client.deleteAll(entities);
	}

	private CqnValidator validator() {
		// Built anew on each call, so it sees the current context.
		return CqnValidator.create(context, client.capabilities());
	}

	private CdsEntity entity(CqnStatement statement) {
		// A select from a subquery or another source that is not a ref has no entity.
		if (statement.isSelect() && !statement.asSelect().from().isRef()) {
			return null;
		}
		return CdsModelUtils.entity(context.getCdsModel(), statement.ref());
	}

	private static List<Map<String, ?>> positional(Object... values) {
		Map<String, Object> map = new HashMap<>();
		// ("a", 5) gives {"0"="a", "1"=5}; no values give one empty map, so the statement still
		// runs once.
		IntStream.range(0, values.length).forEach(i -> map.put(String.valueOf(i), values[i]));
		return List.of(map);
	}

	private static Map<String, Object> values(Map<String, ?> values) {
		// A mutable copy, since the update puts entry values into it.
		return new HashMap<>(values);
	}

}
