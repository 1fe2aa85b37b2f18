/*
 * Manages stored database configurations through ConfigurationService. It adds, updates and
 * removes databases and their mapped tables, compares a live database with its stored schema,
 * builds default JDBC URLs and generates create, read, update and delete workflows for a table.
 * Methods that read or change stored configuration hold the owning plugin factory's lock, so such
 * calls made through the same factory run one at a time. For per-user-session databases, the
 * factory's username and password are copied in before the database is stored or connected.
 * Validation failures are thrown as DatabaseException, while the two lookup methods return null on
 * IOException.
 */
package com.vmware.o11n.plugin.database.model;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.sdk.api.IPluginFactory;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.DatabaseException;
import com.vmware.o11n.plugin.database.DatabaseType;
import com.vmware.o11n.plugin.database.IDatabasePluginFactory;
import com.vmware.o11n.plugin.database.Table;
import com.vmware.o11n.plugin.database.configuration.ConfigurationService;
import com.vmware.o11n.plugin.database.configuration.ConfigurationServiceImpl;
import com.vmware.o11n.plugin.database.jdbc.DBStatementExecutor;
import com.vmware.o11n.plugin.database.jdbc.DatabaseConnectionFactory;
import com.vmware.o11n.plugin.database.jdbc.statements.GetTableColumnsCall;
import com.vmware.o11n.plugin.database.util.JsTypeConverter;
import com.vmware.o11n.plugin.database.workflow.WorkflowFactory;
import com.vmware.o11n.plugin.database.workflow.WorkflowFactoryImpl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {

	private static final Logger log = LoggerFactory.getLogger(DatabaseManager.class);

	/**
	 * Serves both as the lock object for configuration access and as the source of per-user
	 * credentials.
	 */
	private final IDatabasePluginFactory pluginFactory;
	private final WorkflowFactory workflowFactory;
	/**
	 * Shared instance obtained from ConfigurationServiceImpl.getInstance.
	 */
	private ConfigurationService configurationService;

	private static final String JDBC_STRING = "jdbc:";

	public DatabaseManager(IDatabasePluginFactory pluginFactory) {
		this.pluginFactory = pluginFactory;
		this.workflowFactory = new WorkflowFactoryImpl();
		this.configurationService = ConfigurationServiceImpl.getInstance();
		log.info("DatabaseManager created.");
	}

	/**
	 * Creates scripting singleton and registers the factory with its notifier service
	 */
	public static DatabaseManager createScriptingSingleton(IPluginFactory factory) {
		// The cast needs the factory to implement IDatabasePluginFactory; otherwise it throws
		// ClassCastException. Once registered, the factory's invalidateAll runs on later
		// configuration changes.
		IDatabasePluginFactory dbFactory = ((IDatabasePluginFactory)factory);
		dbFactory.getNotifierService().addPluginFactory(dbFactory);
		return dbFactory.getDatabaseManager();
	}

	/**
	 * Adds database configuration together with its unmapped tables
	 *
	 * @param database
	 *            - {@link Database} instance
	 * @return - the given {@link Database} instance
	 * @throws DatabaseException
	 */
	public Database addDatabase(Database database) {
		// Java monitors are reentrant, so the nested synchronized block in addTablesToDatabase
		// takes this same lock again without blocking.
		synchronized (pluginFactory) {
			Database newDatabase = null;
			try {
				validateDatabaseParams(database);
				// Only databases without an id are accepted here; updateDatabase handles those
				// that have one.
				if (database.getId() != null) {
					throw new DatabaseException("Database with ID is not allowed for this operation!");
				}
				// Credentials are set before the unmapped table names are read and the tables are
				// added.
				loadSessionCredentials(database);
				List<String> tableNames = database.getUnmappedTableNames();
				// addTablesToDatabase already stores the database once; the next line stores it
				// again and keeps the result in newDatabase.
				addTablesToDatabase(database, tableNames.toArray(new String[tableNames.size()]));
				newDatabase = configurationService.store(database);
			} catch (Exception e) {
				log.warn("Exception while adding database: ", e);

				if (newDatabase != null) {
					try {
						configurationService.delete(database);
					} catch (Exception e1) {
						log.warn("Exception while trying to recover from exception("
								+ e + "):", new DatabaseException("Exception while trying to recover from exception(" + e + "):", e1));
					}
				}
				// Every failure, including DatabaseExceptions from validation, is rethrown wrapped
				// in a new DatabaseException.
				throw new DatabaseException(e);
			}
		}

		// Returns the argument, not the instance returned by store.
		return database;
	}

	/**
	 * Add table(s) to already existing {@link Database} instance.
	 *
	 * @param database
	 *            - {@link Database} instance
	 * @param tableNames
	 *            - Tables to add
	 * @return - the added {@link Table}s
	 * @throws IOException
	 * @throws DatabaseException
	 */
	public List<Table> addTablesToDatabase(Database database, String... tableNames) throws IOException, DatabaseException {
		List<Table> tables;
		synchronized (pluginFactory) {
			validateNotNull(database);
			tables = database.addTables(tableNames);
			Database storedDB = configurationService.store(database);
			// Credentials are applied to the stored copy returned by store, not to the argument.
			loadSessionCredentials(storedDB);
		}
		return tables;
	}

	public Database updateDatabase(Database database) throws IOException,
	DatabaseException {
		synchronized (pluginFactory) {
			validateDatabaseParams(database);

			// Updating needs an id that the configuration service can find.
			if (database.getId() == null) {
				throw new DatabaseException("Database object without id cannot be updated!");
			}
			if (configurationService.findById(database.getId()) == null) {
				throw new DatabaseException("Database object with such id is not found!");
			}

			loadSessionCredentials(database);
			// Mapped names are taken before addTables changes the database. For example, with
			// mapped [A, B] and live [A, C], A and C are added and B is removed because the live
			// list no longer has it.
			List<String> mappedTables = database.getMappedTableNames();
			List<String> allTables = database.getAllTableNames();

			database.addTables(allTables.toArray(new String[allTables.size()]));

			for (String mappedTable : mappedTables) {
				if(!allTables.contains(mappedTable)) {
					database.removeTable(mappedTable);
				}
			}

			database = configurationService.store(database);

			return database;
		}
	}

	public void removeDatabase(Database database) throws IOException {
		synchronized (pluginFactory) {
			validateNotNull(database);

			if (database.getId() == null) {
				throw new DatabaseException("Database object without id cannot be deleted!");
			}

			// Only the id of the argument is used; the stored copy is reloaded and that copy is
			// deleted.
			database = configurationService.findById(database.getId());
			configurationService.delete(database);
		}

	}

	public Table removeTableFromDatabase(Table table) throws IOException,
	DatabaseException {
		synchronized (pluginFactory) {
			validateNotNull(table);
			// The table's database is reloaded from configuration, so the removal applies to the
			// stored copy.
			Database database = configurationService.findById(table.getDatabase().getId());

			if (database == null) {
				throw new DatabaseException("Database does not exist.");
			}

			table = database.removeTable(table.getName());
			Database storedDB = configurationService.store(database);
			loadSessionCredentials(storedDB);
			return table;
		}
	}

	/**
	 * Returns descriptions of the supported database types; the HSQLDB entry is left empty
	 */
	public String[] getSupportedDatabaseTypes() {
		// Output positions match the enum ordinals, so each description sits at its type's ordinal
		// index.
		DatabaseType[] databaseTypes = DatabaseType.values();
		String[] typeDescriptions = new String[databaseTypes.length];
		for (int i = 0; i < databaseTypes.length; i++) {
			if (databaseTypes[i] != DatabaseType.HSQLDB) {
				typeDescriptions[i] = databaseTypes[i].getDescription();
			}
		}
		return typeDescriptions;
	}

	public void validateDatabase(Database database) throws DatabaseException {
		validateNotNull(database);
		loadSessionCredentials(database);

		Connection connection = null;
		try {
			// The connection is opened to check that the database can be reached, then closed in
			// finally; the column checks run their queries through DBStatementExecutor.
			connection = DatabaseConnectionFactory.getFactory().getConnection(database);
			validateDbSchema(database);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					log.warn(e.getLocalizedMessage(), e);
				}
			}

		}
	}

	private void validateDbSchema(Database database) {
		// Live table names are compared with the stored tables. For example, stored [A, B] and
		// live [B, C] give removed [A] and added [C], and both appear in the exception message.
		List<String> newTables = database.getAllTableNames();
		List<Table> oldTables = database.getTables();
		List<String> removedTables = new ArrayList<String>(oldTables.size());
		List<String> intersection = new ArrayList<String>();

		for (Table table : oldTables) {
			String tableName = table.getName();
			if (newTables.contains(tableName)) {
				intersection.add(tableName);
			} else {
				removedTables.add(tableName);
			}
		}

		List<String> addedTables = new ArrayList<String>(newTables);
		addedTables.removeAll(intersection);

		if (!removedTables.isEmpty() || !addedTables.isEmpty()) {
			StringBuilder cause = new StringBuilder("There are some changes in the DB schema:\n");
			for (String tName : removedTables) {
				cause.append("Removed table: ").append(tName).append("\n");
			}
			for (String tName : addedTables) {
				cause.append("Added table: ").append(tName).append("\n");
			}
			throw new DatabaseException(cause.toString());
		} else {
			// Columns are checked only when the set of table names is unchanged.
			validateTablesForChanges(database, oldTables);
		}
	}

	private void validateTablesForChanges(Database database, List<Table> tables) {
		StringBuilder cause = new StringBuilder("There're some colums changed in the following tables:");
		boolean hasChanges = false;

		for (Table table : tables) {
			GetTableColumnsCall getTableColumnsCallable = new GetTableColumnsCall(table);
			List<Column> newColumns = DBStatementExecutor.call(database, getTableColumnsCallable);

			List<Column> columns = table.getColumns();
			// Checking containment in both directions compares the two lists as sets using
			// Column.equals, so order and duplicates do not matter.
			if (!columns.containsAll(newColumns) || !newColumns.containsAll(columns)) {
				cause.append("\n'").append(table.getName()).append("' has changed columns.").append("\n");
				hasChanges = true;
			}
		}

		// Every changed table is collected first, and one exception then names them all.
		if (hasChanges) {
			throw new DatabaseException(cause.toString());
		}
	}

	public Workflow generateCreateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, Column[] readOnlyColumns) {
		// A null or empty read-only array becomes an empty list.
		List<Column> list = Collections.emptyList();
		if (readOnlyColumns != null && readOnlyColumns.length > 0) {
			list = Arrays.asList(readOnlyColumns);
		}
		return workflowFactory.generateCreateWorkflow(table, category, overwriteWorkflow, list);
	}

	public Workflow generateReadWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow) throws DatabaseException {
		return workflowFactory.generateReadWorkflow(table, category, overwriteWorkflow);
	}

	public Workflow generateUpdateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, Column[] readOnlyColumns) {
		List<Column> list = Collections.emptyList();
		if (readOnlyColumns != null && readOnlyColumns.length > 0) {
			list = Arrays.asList(readOnlyColumns);
		}
		return workflowFactory.generateUpdateWorkflow(table, category, overwriteWorkflow, list);
	}

	public Workflow generateDeleteWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow) {
		return workflowFactory.generateDeleteWorkflow(table, category, overwriteWorkflow);
	}

	private void validateNotNull(Database item) {
		if (item == null) {
			throw new DatabaseException("Database is null!");
		}
	}

	private void validateNotNull(Table item) {
		if (item == null) {
			throw new DatabaseException("Table is null!");
		}
	}

	private void validateDatabaseParams(Database item) throws DatabaseException {
		validateNotNull(item);
		validateDatabaseName(item);
		if(StringUtils.isBlank(item.getType())) {
			throw new DatabaseException("'Type' is empty");
		}

		if (StringUtils.isBlank(item.getConnectionURL())) {
			throw new DatabaseException("'Connection URL' is empty");
		}

		// "Per User Session" is matched ignoring case, while "Shared Session" must match exactly.
		if (!item.getSessionMode().equalsIgnoreCase("Per User Session") && !item.getSessionMode().equals("Shared Session")) {
			throw new DatabaseException("Invalid session mode: " + item.getSessionMode() + ". Session modes: " + "Per User Session" + "," + "Shared Session");
		}

		validateDatabaseConnectionURL(item);
	}

	private void validateDatabaseConnectionURL(Database database) {
		database.validateDatabaseConnectionURL();
	}

	private void validateDatabaseName(Database database) {
		String name = database.getName();
		if (StringUtils.isBlank(name)) {
			throw new DatabaseException("'Name' is empty");
		} else {
			try {
				// The name must be unique among stored databases, except for the entry with the
				// same id, which lets a database be updated under its own name. If listing the
				// databases throws IOException, it is only logged and the check is skipped.
				for (Database db : configurationService.getAll()) {
					if (db.getName().equals(database.getName())) {
						if (database.getId() == null || !database.getId().equals(db.getId())) {
							throw new DatabaseException("Name already exists!");
						}
					}
				}
			} catch (IOException e) {
				log.warn("Could not get configuration properly", e);
			}
		}
	}

	private void loadSessionCredentials(Database database) {
		// Shared-session databases keep the credentials they already hold.
		if (database.isPerUserSession()) {
			database.setUsername(pluginFactory.getUsername());
			database.setPassword(pluginFactory.getPassword());
		}
	}

	public String convertBooleanForPresentation(String source) {
		return JsTypeConverter.convertBooleanForPresentation(source);
	}

	public String getConnectionUrl(String existing, String type) {
		String url = getDefaultUrl(type);
		if (!StringUtils.isBlank(existing) && !isInitial(existing)) {
			return existing;
		}
		return url;
	}

	/**
	 * Any failure while resolving the type description yields null instead of throwing.
	 */
	private static String getDefaultUrl(String type) {
		try {
			return constructDefaultConnectionUrl(DatabaseType.getTypeByDescription(type));

		} catch (Exception e) {
			return null;
		}
	}

	private static String constructDefaultConnectionUrl(DatabaseType databaseType) {
		if (databaseType != null) {
			switch (databaseType) {
			case ORACLE:
				return JDBC_STRING + "oracle:thin:@";
			case MSSQL:
				return JDBC_STRING + "jtds:sqlserver://";
			default:
				// Other types use their short name as the JDBC subprotocol, followed by "://".
				return JDBC_STRING + databaseType.getShortName() + "://";
			}
		}
		return null;
	}

	private static boolean isInitial(String url) {
		// Matches the endings of the defaults built in constructDefaultConnectionUrl.
		return url.endsWith("//") || url.endsWith("@");
	}

	public boolean isValidNumberOrEmpty(Object source) {
		// Non-numeric values are judged by their string form. Blank strings count as empty and
		// pass, "12.5" passes and "abc" fails.
		if (source == null || source instanceof Number) {
			return true;
		}

		String string = StringUtils.trimToNull(ObjectUtils.toString(source));
		return string == null || NumberUtils.isNumber(string);
	}

	public Database getDatabaseById(String id) {
		synchronized (pluginFactory) {
			try {
				return configurationService.findById(id);
			} catch (IOException e) {
				// An IOException reads as "not found", so callers cannot tell a failed read from a
				// missing id.
				return null;
			}
		}
	}

	public List<Database> getDatabases() {
		synchronized (pluginFactory) {
			try {
				return configurationService.getAll();
			} catch (IOException e) {
				// Callers receive null, not an empty list, when the configuration cannot be read.
				return null;
			}
		}
	}
}
