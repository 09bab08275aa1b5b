package com.sap.cds.impl;

import com.sap.cds.CdsDataStore;
import com.sap.cds.CdsDataStoreConnector;
import com.sap.cds.CdsDataStoreException;
import com.sap.cds.CdsException;
import com.sap.cds.CdsLockTimeoutException;
import com.sap.cds.ResultBuilder;
import com.sap.cds.SessionContext;
import com.sap.cds.impl.docstore.DocStoreUtils;
import com.sap.cds.impl.localized.LocaleUtils;
import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.impl.parser.StructDataParser;
import com.sap.cds.impl.parser.token.Jsonizer;
import com.sap.cds.impl.sql.SQLStatementBuilder;
import com.sap.cds.jdbc.spi.DbContext;
import com.sap.cds.jdbc.spi.ExceptionAnalyzer;
import com.sap.cds.jdbc.spi.ValueBinder;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.CdsDataException;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnExpand;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnStructuredTypeRef;
import com.sap.cds.ql.impl.ExpandProcessor;
import com.sap.cds.reflect.CdsArrayedType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.reflect.CdsType;
import com.sap.cds.transaction.TransactionManager;
import com.sap.cds.transaction.TransactionRequiredException;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CqnStatementUtils;
import com.sap.cds.util.DataUtils;

import java.io.Reader;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConnectedClient backed by a JDBC connection.
 */
public class JDBCClient implements ConnectedClient {
	private static final Logger logger = LoggerFactory.getLogger(JDBCClient.class);
	/**
	 * Each SQL execution in executeQuery and executeUpdate is handed to timed.debug as a supplier
	 * together with the "SQL >>{}<<" pattern and the SQL text, and its return value is passed back
	 * as the result.
	 */
	private static final CqnLogger timed = new CqnLogger(logger);
	
	/**
	 * Sentinel default for oldSessionVars lookups, so that the first value of any session
	 * variable, even null, counts as changed and is sent. For example, a first call with a null
	 * tenant gives Objects.equals(INITIAL, null) == false, so TENANT=null is set.
	 */
	private static final Object INITIAL = new Object();

	/**
	 * Builds a new JdbcDataSourceAdapter on each prepare call from the context field as it is at
	 * that moment, so statements prepared after setSessionContext use the new context.
	 */
	private final Supplier<SQLDataSourceAdapter> adapter;
	private final TransactionManager transactionManager;
	/**
	 * Not final because setSessionContext replaces it with a context built for the new session.
	 */
	private Context context;

	/**
	 * Recomputed on every setSessionContext and never below 1; executeBatch uses it as the chunk
	 * size.
	 */
	private int maxBatchSize;
	/**
	 * Each operation takes its own connection from this supplier and closes it in
	 * try-with-resources when done.
	 */
	private final Supplier<Connection> ds;
	/**
	 * Built once from the time zone of the session given to the constructor; setSessionContext
	 * does not rebuild it.
	 */
	private final ValueBinder binder;
	private final ExceptionAnalyzer exceptionAnalyzer;
	private final CdsDataStoreConnector.Capabilities capabilities;

	/**
	 * Last value sent to the database for each session variable name; setSessionContext compares
	 * against it so only changed variables are sent again.
	 */
	private final Map<String, Object> oldSessionVars = new HashMap<>();

	public JDBCClient(Context context, Supplier<Connection> ds, TransactionManager transactionManager) {
		this.context = context;
		this.ds = ds;
		this.transactionManager = transactionManager;

		DbContext dbContext = context.getDbContext();
		this.binder = dbContext.getBinder(context.getSessionContext().getTimeZone());
		this.adapter = () -> new JdbcDataSourceAdapter(this.context);
		this.exceptionAnalyzer = context.getDbContext().getExceptionAnalyzer();
		this.capabilities = context.getDbContext().getCapabilities();

		this.maxBatchSize = getMaxBatchSize(context);
	}

	@Override
	public PreparedCqnStatement prepare(CqnStatement statement) {
		if (statement.isSelect()) {
			return prepare(statement.asSelect());
		}
		
		SQLStatementBuilder.SQLStatement stmt = adapter.get().process(statement);

		CqnStructuredTypeRef ref = null;
		try {
			// ref() throws CdsException for statements without a target; catching it leaves ref
			// null, which also makes root null.
			ref = statement.ref();
		} catch (CdsException e) {
			// statement without target ref
		}
		CdsEntity root = ref == null ? null : CdsModelUtils.entity(context.getCdsModel(), ref);

		return PreparedCqnStmt.createUpdate(stmt.sql(), stmt.params(), ref, root);
	}

	/**
	 * Rewrites the given select in place before rendering it: expand items are removed from the
	 * columns, hidden key columns and expand mapping keys are added, and the SQL is generated last
	 * so it contains all these columns.
	 */
	public PreparedCqnStmt prepare(CqnSelect select) {
		CdsModel model = context.getCdsModel();
		CdsStructuredType targetType = CqnStatementUtils.targetType(model, select);
		CqnStructuredTypeRef ref = null;
		// A null ref, taken when the where clause has a path expression, turns off the to-many
		// expand optimization at optimizeToManyExpands and is passed as null to the processors and
		// the prepared statement.
		if (!CqnStatementUtils.containsPathExpression(select.where())) {
			ref = CqnStatementUtils.targetRef(select);
		}
		
		List<ExpandProcessor> expandProcessors = Collections.emptyList();
		// Doc-store targets get no key columns and no expand processors, so expandProcessors stays
		// an empty list.
		if (!DocStoreUtils.targetsDocStore(targetType)) {
			// Keys are only added when each result row stands for one entity row: no distinct, no
			// group by, and at least one ref in the select list. With distinct or group by, an
			// extra key column would change which rows come back.
			boolean addKeys = !select.isDistinct()
					&& select.groupBy().isEmpty()
					&& CqnStatementUtils.containsRef(select.items());

			Map<Boolean, List<CqnSelectListItem>> items = select.items().stream()
					.collect(Collectors.partitioningBy(CqnSelectListItem::isExpand));
			((Select<?>) select).columns(items.getOrDefault(Boolean.FALSE, Collections.emptyList()));
			if (addKeys) {
				// Only concrete, non-association keys with a non-structured type are added. The
				// column handlers treat display names ending in "?" as hidden.
				Set<String> keys = targetType
						.concreteNonAssociationElements()
						.filter(e -> e.isKey() && !e.getType().isStructured())
						.map(CdsElement::getName)
						.collect(Collectors.toSet());

				CqnStatementUtils.selectHidden(keys, select);
			}

			// partitioningBy always maps both keys, so when there are no expands this is an empty
			// list and expandProcessors becomes an empty list as well.
			List<CqnSelectListItem> expands = items.get(Boolean.TRUE);
			if (expands != null) {
				// The to-many optimization needs the parent keys that addKeys adds, and it needs a
				// known target ref.
				boolean optimizeToManyExpands = addKeys && ref != null;
				expandProcessors = new ArrayList<>(expands.size());
				for (CqnSelectListItem expand : expands) {
					ExpandProcessor expandProcessor = ExpandProcessor.create(select, model, ref, targetType,
							parentKeyAliases(select), (CqnExpand) expand, optimizeToManyExpands);
					// Must run before adapter.process below, so that the mapping keys each
					// processor adds appear in the generated SQL and in select.items().
					expandProcessor.addMappingKeys(select);
					expandProcessors.add(expandProcessor);
				}
			}
		}

		SQLStatementBuilder.SQLStatement stmt = adapter.get().process(select);
		// select.items() now includes the hidden keys and mapping keys, and result() later matches
		// it by position to the result set columns.
		return PreparedCqnStmt.create(stmt.sql(), select.items(), expandProcessors, select.excluding(),
				stmt.params(), ref, targetType);
	}

	/**
	 * @return the paths of the selected refs, each with the name it is read under
	 */
	private static Map<String, String> parentKeyAliases(CqnSelect select) {
		// putIfAbsent keeps the first display name when the same path is selected twice. For
		// example, ID as a and then ID as b keep "a" for ID's path.
		Map<String, String> aliases = new HashMap<>();
		select.items().stream().flatMap(CqnSelectListItem::ofValue).filter(v -> v.value().isRef())
				.forEach(v -> aliases.putIfAbsent(v.value().asRef().path(), v.displayName()));
		return aliases;
	}

	/**
	 * Copies elements into arr starting at pos and returns the next free position. For example,
	 * pos 0 and 1000 counts return 1000.
	 */
	private static int append(int[] arr, int[] elements, int pos) {
		System.arraycopy(elements, 0, arr, pos, elements.length);
		return pos + elements.length;
	}

	/**
	 * Batching with savepoints and updates must run inside a transaction, so a connection in
	 * auto-commit mode is refused with TransactionRequiredException.
	 */
	private static void rejectAutoCommit(Connection conn) throws SQLException {
		if (conn.getAutoCommit()) {
			throw new TransactionRequiredException("Connection must not be in auto-commit mode");
		}
	}

	/**
	 * Uses its own connection from ds and closes it afterwards. Values are recorded in
	 * oldSessionVars only after the setter succeeds, so after a failure they still count as
	 * changed and are sent again on the next call.
	 */
	private void setContextVariables(Map<String, Object> contextVariables) {
		DbContext dbCtx = context.getDbContext();
		try (Connection conn = ds.get()) {
			dbCtx.getSessionVariableSetter().set(conn, contextVariables);
			oldSessionVars.putAll(contextVariables);
		} catch (SQLException e) {
			throw new CdsDataStoreException(String.format("Failed to set context variables %s", contextVariables), e);
		}
	}

	@Override
	public ResultBuilder executeQuery(
		PreparedCqnStatement preparedStmt,
		Map<String, Object> parameterValues,
		CdsDataStore dataStore,
		boolean isTransactionRequired) {
		
		// Reads only check for an active transaction when the caller asks for it; updates always
		// check.
		if (isTransactionRequired) {
			requireTransaction();
		}

		PreparedCqnStmt pcqn = (PreparedCqnStmt) preparedStmt;
		String sql = pcqn.toNative();
		List<Map<String,Object>> rows = timed.debug(() -> {
			CdsStructuredType targetType = pcqn.targetType();
			List<PreparedCqnStmt.Parameter> params = pcqn.parameters();
			// Setters are built once per execution and reused for every parameter position.
			ValueBinder.Setter[] setters = createSetters(params);

			try (Connection conn = ds.get(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
				bindValues(pstmt, parameterValues, params, setters, targetType);

				try (ResultSet rs = pstmt.executeQuery()) {
					return result(pcqn, rs, dataStore);
				}
			} catch (SQLException ex) {
				ExceptionHandler.chainNextExceptions(ex);
				// A lock timeout becomes CdsLockTimeoutException for the target type; every other
				// SQLException is wrapped in CdsDataStoreException.
				if (exceptionAnalyzer.isLockTimeout(ex)) {
					throw new CdsLockTimeoutException(targetType);
				}
				throw new CdsDataStoreException("Error executing the statement", ex);
			} catch (UndeclaredThrowableException ex) {
				throw new CdsDataStoreException("Error executing the statement", ex);
			}
		}, "SQL >>{}<<", sql);
		logger.debug("SQL row count: {}", rows.size());

		// Path expands run on the complete row list after the main query. Parent-key expands were
		// already handled for all rows at once while reading the result.
		pcqn.expands().stream().filter(ExpandProcessor::isPathExpand)
			.forEach(processor -> processor.expand(rows, dataStore, parameterValues));

		// Excluded elements are removed only after the path expands have run, so those expands
		// still see the excluded values.
		if (!pcqn.excluding().isEmpty()) {
			rows.forEach(row -> row.keySet().removeAll(pcqn.excluding()));
		}
		
		return ResultBuilder.selectedRows(rows);
	}
	
	@Override
	public int[] executeUpdate(PreparedCqnStatement preparedStmt, List<Map<String, Object>> parameterValues) {
		PreparedCqnStmt pcqn = (PreparedCqnStmt) preparedStmt;
		requireTransaction();

		String sql = pcqn.toNative();
		CdsEntity entity = (CdsEntity) pcqn.targetType();
		int[] rowCount = timed.debug(() -> {
			try (Connection conn = ds.get()) {
				rejectAutoCommit(conn);
				try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
					List<PreparedCqnStmt.Parameter> params = pcqn.parameters();
					if (parameterValues.size() > 1) {
						return executeBatch(pstmt, params, parameterValues, entity);
					}

					Map<String, Object> values = firstEntry(parameterValues);
					ValueBinder.Setter[] setters = createSetters(params);
					bindValues(pstmt, values, params, setters, entity);

					return new int[] { pstmt.executeUpdate() };
				}
			} catch (CdsException e) {
				throw e;
			} catch (Exception e) {
				ExceptionHandler exHandler = new ExceptionHandler(entity, exceptionAnalyzer);
				throw exHandler.cdsException(firstEntry(parameterValues), e);
			}
		}, "SQL >>{}<<", sql);
		logger.debug("SQL affected rows: {}", Arrays.stream(rowCount).sum());
		return rowCount;
	}

	/**
	 * Runs the entries in chunks of maxBatchSize and fills result in entry order. For example,
	 * 2500 entries with a size of 1000 run chunks at rows 1000 and 2000 inside the loop, and the
	 * last executeBatch runs the remaining 500, leaving rcPosition at 2500.
	 */
	private int[] executeBatch(
			PreparedStatement pstmt,
			List<PreparedCqnStmt.Parameter> params,
			List<Map<String, Object>> entries,
			CdsEntity entity) throws SQLException {
		int row = 0;
		int rcPosition = 0;
		int[] result = new int[entries.size()];
		ValueBinder.Setter[] setters = createSetters(params);
		// Marks the start of the current chunk so that a failing chunk can be undone without
		// losing earlier chunks. After each chunk succeeds, the savepoint is released and a new
		// one is set.
		Savepoint chunkStart = pstmt.getConnection().setSavepoint();
		try {
			for (Map<String, Object> entry : entries) {
				bindValues(pstmt, entry, params, setters, entity);
				pstmt.addBatch();
				row++;
				if (row % maxBatchSize == 0) {
					int[] rc = pstmt.executeBatch();
					rcPosition = append(result, rc, rcPosition);
					pstmt.getConnection().releaseSavepoint(chunkStart);
					chunkStart = pstmt.getConnection().setSavepoint();
				}
			}
			// Runs what is left after the loop. When the entry count is a multiple of
			// maxBatchSize, nothing is queued, and appending the returned counts adds nothing.
			int[] rc = pstmt.executeBatch();
			rcPosition = append(result, rc, rcPosition);
			pstmt.getConnection().releaseSavepoint(chunkStart);
			return result;
		} catch (SQLException ex) {
			// When the update counts are not all EXECUTE_FAILED, they show which entry failed, so
			// the handler gets the entries and rcPosition, the index of the chunk's first entry.
			if (ex instanceof BatchUpdateException batchEx
					&& !Arrays.stream(batchEx.getUpdateCounts()).allMatch(c -> c == Statement.EXECUTE_FAILED)) {
				ExceptionHandler.chainNextExceptions(batchEx);
				throw new ExceptionHandler(entity, exceptionAnalyzer).cdsBatchException(entries, rcPosition, batchEx);
			}
			// The driver does not tell which entry of the chunk failed, as SQLite's does not and
			// PostgreSQL's reports all as failed: the chunk is undone and its entries run one by
			// one until the failing one is found.
			pstmt.clearBatch();
			pstmt.getConnection().rollback(chunkStart);
			// rcPosition..row is exactly the failed chunk. For example, a failure in the second
			// chunk of 1000 replays entries 1000 to 1999 one at a time.
			for (Map<String, Object> entry : entries.subList(rcPosition, row)) {
				bindValues(pstmt, entry, params, setters, entity);
				try {
					pstmt.executeUpdate();
				} catch (SQLException failed) {
					throw new ExceptionHandler(entity, exceptionAnalyzer).cdsException(entry, failed);
				}
			}
			// When every replayed entry succeeds on its own, the original batch exception is
			// rethrown.
			throw ex;
		}
	}

	/**
	 * The array is indexed by JDBC parameter position starting at 1, so slot 0 stays empty and the
	 * length is size + 1. For example, 3 parameters give an array of length 4.
	 */
	private ValueBinder.Setter[] createSetters(List<PreparedCqnStmt.Parameter> params) {
		int size= params.size();
		ValueBinder.Setter[] setters = new ValueBinder.Setter[size + 1];

		for (int col = 1; col <= size; col++) {
			PreparedCqnStmt.Parameter param = params.get(col - 1);
			ValueBinder.Setter setter = binder.setter(param.type());
			setters[col] = setter::set;
		}
		return setters;
	}

	private void requireTransaction() {
		if (!transactionManager.isActive()) {
			throw new TransactionRequiredException();
		}
	}

	/**
	 * Collection values are turned into JSON text with Jsonizer before binding. An
	 * IllegalArgumentException or NullPointerException from a setter becomes CdsDataException
	 * naming the entity, the parameter and its type.
	 */
	private void bindValues(PreparedStatement pstmt, Map<String, Object> values, List<PreparedCqnStmt.Parameter> params, ValueBinder.Setter[] setters, CdsStructuredType entity) throws SQLException {
		for (int col = 1; col <= params.size(); col++) {
			PreparedCqnStmt.Parameter param = params.get(col - 1);
			Object value = param.get(values);
			if (value != null && Collection.class.isAssignableFrom(value.getClass())) {
				value = Jsonizer.json(value);
			}
			try {
				setters[col].set(pstmt, col, value);
			} catch (IllegalArgumentException | NullPointerException e) {
				throw new CdsDataException("Invalid value for '" + entity + "." + param.name() + "' of type " + param.type(), e);
			}
		}
	}

	private List<Map<String, Object>> result(PreparedCqnStmt pcqn, ResultSet dbResult, CdsDataStore dataStore)
			throws SQLException {
		CdsStructuredType targetType = pcqn.targetType();
		// The handlers are built once per result set. Column i + 1 is matched by position to
		// selectValues.get(i), so the select list must have at least as many values as the result
		// set has columns.
		int columnCount = dbResult.getMetaData().getColumnCount();
		List<CqnSelectListValue> selectValues = pcqn.selectListItems().stream().flatMap(CqnSelectListItem::ofValue)
				.collect(Collectors.toList());

		List<ExpandProcessor> parentKeyExpands = pcqn.expands().stream()
				.filter(p -> !p.isPathExpand())
				.collect(Collectors.toList());

		ColumnHandler[] columnHandlers = columnHandlers(targetType, selectValues, columnCount);
		try {
			// Without parent-key expands, rows are read and returned directly. Otherwise all rows
			// must be read first, because the loader needs every parent row.
			if (parentKeyExpands.isEmpty()) {
				List<Map<String, Object>> rows = new ArrayList<>();
				while (dbResult.next()) {
					rows.add(extractData(dbResult, selectValues, columnHandlers));
				}
				return rows;
			}
			return expandByParentKeys(dbResult, dataStore, parentKeyExpands, targetType, selectValues, columnHandlers);
		} catch (SQLException e) {
			ExceptionHandler.chainNextExceptions(e);
			throw new CdsDataStoreException("Failed to process result set", e);
		}
	}

	private List<Map<String, Object>> expandByParentKeys(
			ResultSet dbResult,
			CdsDataStore dataStore,
			List<ExpandProcessor> expands,
			CdsStructuredType targetType,
			List<CqnSelectListValue> selectList,
			ColumnHandler[] columnHandlers) throws SQLException {
		List<Map<String, Object>> rows= new ArrayList<>();
		
		while (dbResult.next()) {
			rows.add(extractData(dbResult, selectList, columnHandlers));
		}
		// The loader reads the expanded rows of all parent rows, by the parents' keys.
		AssociationLoader assocLoader = new AssociationLoader(dataStore, context.getDbContext(), targetType);
		// Each parent-key expand fills the already-read rows in place, one processor after
		// another.
		expands.forEach(expandProcessor -> assocLoader.expand(expandProcessor, rows));
		return rows;
	}

	/**
	 * Display names ending in "?" (for example "ID?") are hidden, and names containing "." (for
	 * example "author.name") are structuring aliases that extractData stores as nested maps.
	 */
	private class ColumnHandler {
		final String displayName;
		final boolean hidden;
		final boolean structuringAlias;
		final ValueBinder.Getter<Object> valueExtractor;

		ColumnHandler(String displayName, ValueBinder.Getter<Object> valueExtractor) {
			this.displayName = displayName;
			this.hidden = displayName.endsWith("?");
			this.structuringAlias = displayName.contains(".");
			this.valueExtractor = valueExtractor;
		}
	}

	@SuppressWarnings("unchecked")
	private ColumnHandler[] columnHandlers(CdsStructuredType targetType, List<CqnSelectListValue> selectList, int columnCount)
			throws SQLException {
		ColumnHandler[] columnHandlers = new ColumnHandler[columnCount];

		for (int i = 0; i < columnCount; i++) {
			CqnSelectListValue slv = selectList.get(i);
			String displayName = slv.displayName();
			columnHandlers[i] = createHandler(targetType, slv, displayName);
		}

		return columnHandlers;
	}

	@SuppressWarnings("unchecked")
	private ColumnHandler createHandler(CdsStructuredType targetType, CqnSelectListValue slv, String displayName) {
		// Refs get special handling. Arrayed elements are read as a large string and parsed into a
		// list of their item type. Names ending in "$json" are read as a Reader and parsed into a
		// map, and the handler is named by the part before "$json".
		if (slv.value().isRef()) {
			CqnElementRef ref = slv.asRef();

			CdsType type = CdsModelUtils.element(targetType, ref).getType();
			if (type.isArrayed()) {
				CdsType itemsType = type.as(CdsArrayedType.class).getItemsType();
				ValueBinder.Getter<Object> typeMapper = binder.getter(CdsBaseType.LARGE_STRING, false);
				ValueBinder.Getter<Object> valueExtractor = (result,
						col) -> {
					String json = (String) typeMapper.get(result, col);
					return StructDataParser.parseArrayOf(itemsType, json);
				};
				return new ColumnHandler(displayName, valueExtractor);
			}

			if (displayName.endsWith("$json")) {
				ValueBinder.Getter<Object> typeMapper = binder.getter(CdsBaseType.LARGE_STRING, true);
				ValueBinder.Getter<Object> valueExtractor = (result, col) -> {
					Reader reader = (Reader) typeMapper.get(result, col);
					if (reader == null) {
						// A null column yields an empty map, which extractData merges without
						// adding any keys.
						return Collections.emptyMap();
					}

					return JsonParser.map(reader);
				};
				String prefix = displayName.substring(0, displayName.lastIndexOf("$json"));
				return new ColumnHandler(prefix, valueExtractor);
			}
		}

		Optional<CdsBaseType> cdsType = CqnStatementUtils.getCdsType(targetType, slv.value());
		if (!cdsType.isPresent()) {
			logger.debug("Cannot determine CDS type of {}", slv.value());
		}

		boolean mediaType = CqnStatementUtils.isMediaType(targetType, slv);
		// When the type cannot be determined, the getter is requested with a null type after the
		// debug log.
		ValueBinder.Getter<Object> valueExtractor = binder.getter(cdsType.orElse(null), mediaType);
		return new ColumnHandler(displayName, valueExtractor);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> extractData(
			ResultSet result,
			List<CqnSelectListValue> selectList,
			ColumnHandler[] columnHandlers)
			throws SQLException {

		Map<String, Object> row = new HashMap<>(selectList.size());

		for (int i = 1; i <= columnHandlers.length; i++) {
			ColumnHandler column = columnHandlers[i - 1];

			// Map values come from "$json" columns and are merged key by key. Hidden columns only
			// pass whether the value was non-null to createPath. Aliased columns are placed at
			// their nested path. Plain columns are put only when non-null, so a null column is
			// absent from the row.
			Object value = column.valueExtractor.get(result, i);
			CqnSelectListValue slv = selectList.get(i - 1);
			if (value instanceof Map) {
				mergeObject(row, slv, (Map<String, Object>) value, column.displayName);
			} else {
				if (column.hidden) {
					DataUtils.createPath(row, column.displayName, value != null);
				} else if (column.structuringAlias) {
					DataUtils.resolvePathAndAdd(row, column.displayName, value);
				} else if (value != null) {
					row.put(column.displayName, value);
				}
			}
		}

		return row;
	}

	private void mergeObject(Map<String, Object> data, CqnSelectListValue slv, Map<String, Object> mapValue,
			String displayName) {
		CqnElementRef jsonRef = slv.asRef();
		mapValue.forEach((k, v) -> {
			// Builds a ref from the JSON ref's segments without the last one, followed by the map
			// key. Its alias is the handler's name with the key appended directly, and
			// resolvePathAndAdd places the value under that alias.
			ElementRef<?> innerRef = CQL.to(jsonRef.segments().subList(0, jsonRef.segments().size() - 1)).get(k);
			CqnSelectListValue innerSlv = innerRef.as(displayName + k);

			DataUtils.resolvePathAndAdd(data, innerSlv.displayName(), v);
		});
	}

	/**
	 * Gives the single-statement path and the error handler a map to read even when no entries
	 * were passed.
	 */
	private Map<String, Object> firstEntry(List<Map<String, Object>> valueList) {
		return valueList.isEmpty() ? Collections.emptyMap() : valueList.get(0);
	}

	@Override
	public void setSessionContext(SessionContext session) {
		this.context = ContextImpl.context(context.getCdsModel(), context.getDbContext(), session, context.getDataStoreConfiguration());
		this.maxBatchSize = getMaxBatchSize(context);
		
		// detect changes
		Map<String, Object> contextVariables = new HashMap<>();

		String locale = LocaleUtils.getLocaleString(session.getLocale());
		if (!Objects.equals(oldSessionVars.getOrDefault("LOCALE", INITIAL), locale)) {
			contextVariables.put("LOCALE", locale);
		}

		Instant validFrom = session.getValidFrom();
		if (!Objects.equals(oldSessionVars.getOrDefault("VALID-FROM", INITIAL), validFrom)) {
			contextVariables.put("VALID-FROM", validFrom);
		}
		Instant validTo = session.getValidTo();
		if (!Objects.equals(oldSessionVars.getOrDefault("VALID-TO", INITIAL), validTo)) {
			contextVariables.put("VALID-TO", validTo);
		}

		String user = session.getUserContext().getId() != null ? session.getUserContext().getId() : null;
		if (!Objects.equals(oldSessionVars.getOrDefault("APPLICATIONUSER", INITIAL), user)) {
			contextVariables.put("APPLICATIONUSER", user);
		}

		Instant now = session.getNow();
		if (!Objects.equals(oldSessionVars.getOrDefault("NOW", INITIAL), now)) {
			contextVariables.put("NOW", now);
		}
		if (!Objects.equals(oldSessionVars.getOrDefault("TENANT", INITIAL), session.getTenant())) {
			contextVariables.put("TENANT", session.getTenant());
		}

		// When nothing changed, no connection is taken and nothing is sent.
		if (!contextVariables.isEmpty())
			setContextVariables(contextVariables);
	}

	@Override
	public int getMaxBatchSize() {
		return maxBatchSize;
	}

	/**
	 * Deletes all rows of the entities' tables, in one transaction with the other statements.
	 */
	@Override
	public void deleteAll(Stream<CdsEntity> entities) {
		// The stream is consumed once through its iterator, and one Statement runs a delete for
		// each entity's table. If one delete fails, the loop stops, and the deletes that already
		// ran stay in the open transaction.
		requireTransaction();
		DbContext dbCtx = context.getDbContext();
		try (Connection conn = ds.get(); Statement stmt = conn.createStatement()) {
			for (CdsEntity entity : (Iterable<CdsEntity>) entities::iterator) {
				String sql = dbCtx.getStatementResolver().deleteAll(dbCtx.getSqlMapping(entity).tableName());
				logger.debug("SQL >>{}<<", sql);
				stmt.executeUpdate(sql);
			}
		} catch (SQLException e) {
			throw new CdsDataStoreException("Failed to delete all rows", e);
		}
	}

	private static int getMaxBatchSize(Context context) {
		// The default is 1000, and values below 1 are raised to 1. For example, 0 becomes 1, so
		// the row % maxBatchSize check in executeBatch never divides by zero.
		return Math.max(1, context.getDataStoreConfiguration().getProperty("cds.sql.max-batch-size", 1000));
	}

	@Override
	public CdsDataStoreConnector.Capabilities capabilities() {
		return capabilities;
	}

	@Override
	public void setRollbackOnly() {
		transactionManager.setRollbackOnly();
	}
}
