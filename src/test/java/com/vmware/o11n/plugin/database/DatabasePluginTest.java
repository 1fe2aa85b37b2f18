/*
 * Each test gets a fresh adaptor, one session factory "s1" and a script engine holding the
 * DatabaseManager. Setup clears stored configurations left from earlier runs and points at a new
 * in-memory HSQLDB database with the tables people and pets. Notification handlers record the
 * session name for each invalidation, so tests can tell which factories were told of a change.
 * Helpers run SQL directly and read people rows back as text like "[1 Ann, 2 Bo]". The tests then
 * cover storage, inventory lookups, id parsing, validation and the generated workflow scripts run
 * in the engine.
 */
package com.vmware.o11n.plugin.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.database.model.DatabaseManager;
import com.vmware.o11n.plugin.database.model.JDBCConnection;

import host.Host;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.ScriptEngine;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the jobs through the adaptor, a session factory and the scripting singleton, as the host
 * joins them, against in-memory HSQLDB databases.
 */
public class DatabasePluginTest {

	/**
	 * Static so it keeps counting across test instances, giving each test its own database, e.g.
	 * "jdbc:hsqldb:mem:test0" then "test1".
	 */
	private static int count;

	/**
	 * Session names, one per invalidation notice, in arrival order.
	 */
	private final List<String> invalidations = new ArrayList<String>();
	private final WorkflowCategory category = new WorkflowCategory("Generated");
	private DatabasePluginAdaptor adaptor;
	private IPluginFactory factory;
	private ScriptEngine engine;
	private DatabaseManager manager;
	private String url;

	@Before
	public void setUp() throws Exception {
		adaptor = new DatabasePluginAdaptor();
		factory = adaptor.createPluginFactory("s1", "SA", "", handler("s1"));
		engine = Host.createEngine(factory);
		manager = (DatabaseManager) engine.get("DatabaseManager");
		// Configurations persist in files between runs, so earlier ones are removed to keep counts
		// such as "one database" exact.
		for (Database database : manager.getDatabases()) {
			manager.removeDatabase(database);
		}
		// A new name per test means no leftover rows or tables from another test.
		url = "jdbc:hsqldb:mem:test" + count++;
		execute("CREATE TABLE people (id INTEGER PRIMARY KEY, name VARCHAR(50))", "CREATE TABLE pets (id INTEGER, kind VARCHAR(20))");
		// Cleared last because the removals above also send notices.
		invalidations.clear();
	}

	private IPluginNotificationHandler handler(final String session) {
		return new IPluginNotificationHandler() {
			public void notifyElementInvalidate(String type, String id) {
				// Records only the session, not the type or id, so tests check who was told rather
				// than what.
				invalidations.add(session);
			}
		};
	}

	private void execute(String... sql) throws Exception {
		// Opens its own connection, independent of the plugin's mapping, and closes it after all
		// statements run.
		Statement statement = new JDBCConnection().createStatement(url, "SA", "");
		for (String each : sql) {
			statement.execute(each);
		}
		statement.getConnection().close();
	}

	private String rows() throws Exception {
		Statement statement = new JDBCConnection().createStatement(url, "SA", "");
		// Ordered by id so the text compares stably, e.g. "[1 Ann, 2 Bo]".
		ResultSet resultSet = statement.executeQuery("SELECT id, name FROM people ORDER BY id");
		List<String> rows = new ArrayList<String>();
		while (resultSet.next()) {
			rows.add(resultSet.getInt(1) + " " + resultSet.getString(2));
		}
		statement.getConnection().close();
		return rows.toString();
	}

	private Database newDatabase(String name) {
		Database database = new Database();
		database.setName(name);
		database.setType("HSQLDB");
		database.setConnectionURL(url);
		// Valid settings for the current url; the tests vary single fields from here.
		database.setSessionMode("Per User Session");
		return database;
	}

	private Table addPeople() {
		// HSQLDB stores unquoted names in upper case, so the table is looked up as "PEOPLE".
		return manager.addDatabase(newDatabase("db")).getTableById("PEOPLE");
	}

	@Test
	public void storedChangeInvalidatesEveryRegisteredFactoryUntilUninstalled() throws Exception {
		IPluginFactory other = adaptor.createPluginFactory("s2", "SA", "", handler("s2"));
		DatabaseManager.createScriptingSingleton(other);
		Database database = manager.addDatabase(newDatabase("db"));
		// Storing notifies every factory the adaptor created, so both sessions record a notice.
		assertTrue(invalidations.contains("s1") && invalidations.contains("s2"));

		// After uninstalling, only s1 is still told of changes.
		adaptor.uninstallPluginFactory(other);
		invalidations.clear();
		manager.removeDatabase(database);
		assertTrue(invalidations.contains("s1") && !invalidations.contains("s2"));
		factory.executePluginCommand("refresh");
	}

	@Test
	public void invalidateMakesTheNextCallBuildANewManager() {
		DatabasePluginFactory pluginFactory = (DatabasePluginFactory) factory;
		DatabaseManager first = pluginFactory.getDatabaseManager();
		factory.invalidate(DatabasePluginFactory.DATABASE, "any");
		DatabaseManager second = pluginFactory.getDatabaseManager();
		assertNotSame(first, second);
		factory.invalidateAll();
		assertNotSame(second, pluginFactory.getDatabaseManager());
		// One notice from invalidate and one from invalidateAll, both from session s1.
		assertEquals(Arrays.asList("s1", "s1"), invalidations);
	}

	@Test
	public void addedDatabaseIsServedToTheInventory() {
		Database database = manager.addDatabase(newDatabase("db"));
		String id = database.getId();
		assertEquals("SA", manager.getDatabaseById(id).getUsername());
		// Adding a database maps every live table, named in the upper case HSQLDB reports.
		assertEquals(Arrays.asList("PEOPLE", "PETS"), manager.getDatabaseById(id).getMappedTableNames());
		assertEquals("db", ((Database) factory.find("Database", id)).getName());
		// Inventory ids join their parts with '@': database id, then table, then column.
		assertEquals("PETS", ((Table) factory.find("Table", id + "@PETS")).getName());
		// Equal by name and type, so a new Column matches the one read from metadata.
		assertEquals(new Column("NAME", Types.VARCHAR), factory.find("Column", id + "@PEOPLE@NAME"));
		assertEquals(1, factory.findAll("Database", null).getElements().size());
		assertEquals(2, factory.findAll("Table", id).getElements().size());
		assertEquals(2, factory.findAll("Column", id + "@PEOPLE").getElements().size());
		assertEquals(HasChildrenResult.Yes, factory.hasChildrenInRelation("RootFinder", null, null));
		assertEquals(HasChildrenResult.No, factory.hasChildrenInRelation("Database", "missing", null));
		// An unknown database id yields null rather than an exception.
		assertNull(factory.find("Table", "missing@PEOPLE"));
	}

	@Test
	public void addDatabaseRejectsInvalidConfigurations() {
		manager.addDatabase(newDatabase("db"));
		// Each configuration breaks one rule and is matched by index to its expected message
		// below.
		Database[] invalid = new Database[8];
		for (int i = 0; i < invalid.length; i++) {
			invalid[i] = newDatabase("other");
		}
		invalid[0].setName(" ");
		invalid[1].setType("");
		invalid[2].setConnectionURL(null);
		// Clashes with the "db" added above.
		invalid[3].setName("db");
		invalid[4].setSessionMode("shared session");
		invalid[5].setType("DB2");
		invalid[6].setConnectionURL("jdbc:mysql://localhost/db");
		// An id set before adding is refused.
		invalid[7].setId("42");
		String[] messages = { "'Name' is empty", "'Type' is empty", "'Connection URL' is empty", "Name already exists",
				"Invalid session mode", "Unknown database type", "must start with jdbc:hsqldb:", "Database with ID" };
		for (int i = 0; i < invalid.length; i++) {
			try {
				manager.addDatabase(invalid[i]);
				fail(messages[i]);
			} catch (DatabaseException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
			}
		}
		// No rejected configuration was stored.
		assertEquals(1, manager.getDatabases().size());
	}

	@Test
	public void tablesAreRemovedAndAddedAgain() throws Exception {
		Database database = manager.addDatabase(newDatabase("db"));
		assertEquals("PETS", manager.removeTableFromDatabase(database.getTableById("PETS")).getName());
		Database stored = manager.getDatabaseById(database.getId());
		assertEquals(Arrays.asList("PEOPLE"), stored.getMappedTableNames());

		// PEOPLE is still mapped, so only PETS is added back, with both of its columns read again.
		List<Table> added = manager.addTablesToDatabase(stored, "PETS", "PEOPLE");
		assertEquals(1, added.size());
		assertEquals(2, manager.getDatabaseById(database.getId()).getTableById("PETS").getColumns().size());
	}

	@Test
	public void updateDatabaseResyncsTheTableList() throws Exception {
		Database database = manager.addDatabase(newDatabase("db"));
		execute("DROP TABLE pets", "CREATE TABLE toys (id INTEGER)");
		// Updating resyncs the mapping with the live tables: PETS dropped, TOYS added.
		manager.updateDatabase(manager.getDatabaseById(database.getId()));
		assertEquals(Arrays.asList("PEOPLE", "TOYS"), manager.getDatabaseById(database.getId()).getMappedTableNames());

		// An id with no stored configuration makes the update fail.
		database.setId("missing");
		try {
			manager.updateDatabase(database);
			fail();
		} catch (DatabaseException expected) {
		}
	}

	@Test
	public void removeDatabaseDeletesTheStoredConfiguration() throws Exception {
		Database database = manager.addDatabase(newDatabase("db"));
		manager.removeDatabase(database);
		assertNull(manager.getDatabaseById(database.getId()));
		assertTrue(manager.getDatabases().isEmpty());
	}

	@Test
	public void validateDatabaseReportsSchemaChanges() throws Exception {
		Database database = manager.addDatabase(newDatabase("db"));
		// Passes while the mapping matches the live schema.
		manager.validateDatabase(database);
		execute("CREATE TABLE toys (id INTEGER)");
		assertValidationFails(database, "Added table: TOYS");
		execute("DROP TABLE toys", "DROP TABLE pets");
		assertValidationFails(database, "Removed table: PETS");
		// Same name, but KIND is now INTEGER, so the column lists no longer match.
		execute("CREATE TABLE pets (id INTEGER, kind INTEGER)");
		assertValidationFails(database, "'PETS' has changed columns");
		// ifexists=true makes HSQLDB refuse to create the database, so connecting fails.
		database.setConnectionURL("jdbc:hsqldb:mem:missing;ifexists=true");
		assertValidationFails(database, "Cannot connect");
	}

	private void assertValidationFails(Database database, String message) {
		try {
			manager.validateDatabase(database);
			fail(message);
		} catch (DatabaseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void findAcceptsOnlyItsIdForms() {
		// "%20" decodes to a space in the value.
		ActiveRecord record = (ActiveRecord) factory.find("ActiveRecord", "db1@people@id=1&name=Ann%20Lee");
		assertEquals("db1", record.getDatabaseId());
		assertEquals("people", record.getTableName());
		assertEquals("Ann Lee", record.getValue("name"));
		// Each id lacks a part its type needs, so find throws IllegalArgumentException.
		String[][] illegal = { { "Table", "db1@people@id" }, { "Column", "db1@people" }, { "ActiveRecord", "db1@people" },
				{ "ActiveRecord", "db1@people@id" } };
		for (String[] each : illegal) {
			try {
				factory.find(each[0], each[1]);
				fail(each[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
		// An unknown type yields null.
		assertNull(factory.find("Unknown", "db1"));
	}

	@Test
	public void presentationHelpers() {
		assertEquals(Arrays.asList("Oracle", "SQL Server", "MySQL", "PostgreSQL", null), Arrays.asList(manager.getSupportedDatabaseTypes()));
		assertEquals("true", manager.convertBooleanForPresentation("Y"));
		assertEquals("false", manager.convertBooleanForPresentation("No"));
		assertEquals("maybe", manager.convertBooleanForPresentation("maybe"));
		// An empty URL, or one for a different type, is replaced by the chosen type's prefix; one
		// already of that type is kept as given.
		assertEquals("jdbc:oracle:thin:@", manager.getConnectionUrl("", "Oracle"));
		assertEquals("jdbc:postgresql://", manager.getConnectionUrl("jdbc:jtds:sqlserver://", "PostgreSQL"));
		assertEquals("jdbc:mysql://host/db", manager.getConnectionUrl("jdbc:mysql://host/db", "MySQL"));
		// Surrounding spaces are allowed, and an empty value counts as valid.
		assertTrue(manager.isValidNumberOrEmpty(" 12.5 ") && manager.isValidNumberOrEmpty(""));
		assertTrue(!manager.isValidNumberOrEmpty("12a"));
	}

	@Test
	public void createWorkflowInsertsARow() throws Exception {
		Table people = addPeople();
		Workflow workflow = manager.generateCreateWorkflow(people, category, false, null);
		assertEquals("Create active record for 'PEOPLE'", workflow.getName());
		// ID is INTEGER and NAME is VARCHAR, so their inputs are "number" and "string".
		assertEquals("{ID=number, NAME=string}", workflow.getInParameters().toString());
		// Inputs become engine variables that the script reads by name.
		engine.put("ID", 3);
		engine.put("NAME", "Bo");
		Host.run(engine, workflow.getScript());
		assertEquals("[3 Bo]", rows());
	}

	@Test
	public void readWorkflowReturnsEachRowAsActiveRecord() throws Exception {
		execute("INSERT INTO people VALUES (1, 'Ann')", "INSERT INTO people VALUES (2, 'Bo')");
		Workflow workflow = manager.generateReadWorkflow(addPeople(), category, false);
		assertEquals("{activeRecords=Array/ActiveRecord}", workflow.getOutParameters().toString());
		Host.run(engine, workflow.getScript());
		// The read script leaves activeRecords in the engine, where a follow-up expression
		// inspects it.
		assertEquals("2 Bo", Host.run(engine, "activeRecords.length + ' ' + activeRecords[1].getValue('NAME')"));
	}

	@Test
	public void updateWorkflowChangesTheRecordsRowOnly() throws Exception {
		execute("INSERT INTO people VALUES (1, 'Ann')", "INSERT INTO people VALUES (2, 'Bo')");
		Table people = addPeople();
		// ID being read-only leaves NAME as the only column input beside activeRecord.
		Workflow workflow = manager.generateUpdateWorkflow(people, category, false, new Column[] { people.getColumnByName("ID") });
		assertEquals("[activeRecord, NAME]", workflow.getInParameters().keySet().toString());
		// The record's old values pick out row 1 alone, so row 2 is untouched.
		engine.put("activeRecord", record(people, 1, "Ann"));
		engine.put("NAME", "Ann Lee");
		Host.run(engine, workflow.getScript());
		assertEquals("[1 Ann Lee, 2 Bo]", rows());
	}

	@Test
	public void deleteWorkflowRemovesTheRecordsRowOnly() throws Exception {
		execute("INSERT INTO people VALUES (1, 'Ann')", "INSERT INTO people VALUES (2, 'Bo')");
		Table people = addPeople();
		// Matches ID 2 and NAME "Bo", so only that row is deleted.
		engine.put("activeRecord", record(people, 2, "Bo"));
		Host.run(engine, manager.generateDeleteWorkflow(people, category, false).getScript());
		assertEquals("[1 Ann]", rows());
	}

	private ActiveRecord record(Table table, int id, String name) {
		ActiveRecord record = new ActiveRecord(table.getDatabase().getId(), table.getName());
		// Keys are the upper-case column names the generated script looks up.
		record.setValue("ID", id);
		record.setValue("NAME", name);
		return record;
	}

	@Test
	public void existingWorkflowIsReplacedOnlyWhenOverwriting() {
		Table people = addPeople();
		Workflow first = manager.generateDeleteWorkflow(people, category, false);
		try {
			// The same name in the same category without overwrite is refused.
			manager.generateDeleteWorkflow(people, category, false);
			fail();
		} catch (DatabaseException expected) {
		}
		// The refusal left the first workflow in place.
		assertEquals(Arrays.asList(first), category.getWorkflows());
		Workflow second = manager.generateDeleteWorkflow(people, category, true);
		// Overwriting replaces the first workflow rather than adding a second.
		assertEquals(Arrays.asList(second), category.getWorkflows());
		assertSame(category, second.getCategory());
	}
}
