/*
 * Acts as a host for the data store: it reads the CSN model, creates the tables in an in-memory
 * SQLite database, takes the first connector factory the service loader finds, and runs an insert,
 * an update, a delete and a select through the store. The connector gets a proxy of the one JDBC
 * connection whose close does nothing. The try-with-resources block therefore owns the connection,
 * and one commit at the end makes all the writes durable together.
 */
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.sap.cds.CdsDataStore;
import com.sap.cds.SessionContext;
import com.sap.cds.connector.CdsDataStoreConnectorFactory;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Update;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.transaction.TransactionManager;

/**
 * Does what a host does: reads the model, opens the database in a transaction, finds the connector
 * through the service loader, connects, and runs statements.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		CdsModel model;
		try (InputStream csn = Files.newInputStream(Path.of("example/bookshop.json"))) {
			model = CdsModelReader.read(csn);
		}
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
			connection.createStatement().execute(Files.readString(Path.of("example/schema.sql")));
			// Autocommit goes off only after the schema script has run, so the tables are
			// committed apart from the writes below, which share one transaction.
			connection.setAutoCommit(false);

			// Reports a transaction as always active and ignores requests to mark it
			// rollback-only.
			TransactionManager transaction = new TransactionManager() {
				@Override
				public boolean isActive() {
					return true;
				}

				@Override
				public void setRollbackOnly() {
				}
			};
			// the transaction owns the connection, so the data store's close does nothing
			Connection transactional = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class<?>[] { Connection.class },
					(proxy, method, arguments) -> "close".equals(method.getName()) ? null : method.invoke(connection, arguments));

			CdsDataStore store = ServiceLoader.load(CdsDataStoreConnectorFactory.class).findFirst().orElseThrow()
					.create(model, transaction).connection(() -> transactional).build().connect(SessionContext.create());

			store.execute(Insert.into("bookshop.Books").entries(List.of(
					Map.of("ID", 1, "title", "Wuthering Heights", "stock", 12),
					Map.of("ID", 2, "title", "Jane Eyre", "stock", 11),
					Map.of("ID", 3, "title", "The Raven", "stock", 333))));
			store.execute(Update.entity("bookshop.Books").data("stock", 10).byId(2));
			// Removes book 3, whose stock of 333 exceeds 100, so the select prints books 1 and 2,
			// with book 2 now at stock 10.
			store.execute(Delete.from("bookshop.Books").where(b -> b.get("stock").gt(100)));

			store.execute(Select.from("bookshop.Books").columns("ID", "title", "stock").orderBy(CQL.get("ID").asc()))
					.forEach(System.out::println);
			connection.commit();
		}
	}

}
