/*
 * Serializable configuration of one database plus the tables mapped from it, each with its
 * columns. Table listing and column reading go to the live database through DBStatementExecutor,
 * which opens a connection for each call; mapping state lives only in the tables list.
 * getUnmappedTableNames and addTables both compare by table name, so names must match the case the
 * database reports.
 */
package com.vmware.o11n.plugin.database;

import com.vmware.o11n.plugin.database.jdbc.DBStatementExecutor;
import com.vmware.o11n.plugin.database.jdbc.statements.GetTableColumnsCall;
import com.vmware.o11n.plugin.database.jdbc.statements.GetTableNamesCall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A database configuration and the tables mapped from it.
 */
public class Database implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned directly by getTables, so callers can change the mapping in place.
	 */
	private final List<Table> tables = new ArrayList<Table>();
	private String id;
	private String name;
	private String type;
	private String connectionURL;
	private String sessionMode;
	private String username;
	private String password;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A {@link DatabaseType} description, e.g. "PostgreSQL".
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getConnectionURL() {
		return connectionURL;
	}

	public void setConnectionURL(String connectionURL) {
		this.connectionURL = connectionURL;
	}

	public String getSessionMode() {
		return sessionMode;
	}

	public void setSessionMode(String sessionMode) {
		this.sessionMode = sessionMode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isPerUserSession() {
		// Case-insensitive; any other mode, null included, counts as not per user.
		return "Per User Session".equalsIgnoreCase(sessionMode);
	}

	public List<Table> getTables() {
		return tables;
	}

	/**
	 * A table's id is its name.
	 */
	public Table getTableById(String id) {
		// Linear search with an exact, case-sensitive match on the name.
		for (Table table : tables) {
			if (table.getName().equals(id)) {
				return table;
			}
		}
		return null;
	}

	public List<String> getMappedTableNames() {
		List<String> names = new ArrayList<String>();
		for (Table table : tables) {
			names.add(table.getName());
		}
		return names;
	}

	/**
	 * Reads the table names of the live database.
	 */
	public List<String> getAllTableNames() {
		// Each call opens and closes its own connection.
		return DBStatementExecutor.call(this, new GetTableNamesCall());
	}

	public List<String> getUnmappedTableNames() {
		List<String> names = getAllTableNames();
		// The live list is a fresh list built by the call, so removing from it leaves the mapping
		// untouched; e.g. live [PEOPLE, PETS] with PEOPLE mapped gives [PETS].
		names.removeAll(getMappedTableNames());
		return names;
	}

	/**
	 * Maps each table not mapped yet, with its live columns, and returns the newly mapped tables.
	 */
	public List<Table> addTables(String... tableNames) {
		List<Table> added = new ArrayList<Table>();
		for (String tableName : tableNames) {
			// Names already mapped, or repeated in the arguments, are skipped, because a second
			// "PETS" finds the table the first one added.
			if (getTableById(tableName) == null) {
				Table table = new Table(tableName, this);
				// Columns are read before the table is added, so a failed read leaves the mapping
				// unchanged.
				table.getColumns().addAll(DBStatementExecutor.call(this, new GetTableColumnsCall(table)));
				tables.add(table);
				added.add(table);
			}
		}
		return added;
	}

	public Table removeTable(String tableName) {
		Table table = getTableById(tableName);
		// An unknown name gives null, removing null changes nothing, and the call returns null.
		tables.remove(table);
		return table;
	}

	/**
	 * The URL must start with "jdbc:" and the short name of the type, e.g. "jdbc:postgresql:".
	 */
	public void validateDatabaseConnectionURL() {
		DatabaseType databaseType = DatabaseType.getTypeByDescription(type);
		if (databaseType == null) {
			throw new DatabaseException("Unknown database type: " + type);
		}
		String prefix = "jdbc:" + databaseType.getShortName() + ":";
		if (!connectionURL.startsWith(prefix)) {
			throw new DatabaseException("'Connection URL' must start with " + prefix);
		}
	}
}
