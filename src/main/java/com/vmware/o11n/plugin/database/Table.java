/*
 * A mapped table: its name, the database that owns it, and its columns in the order metadata
 * returned them. The columns list is returned live and is filled by Database.addTables after
 * construction.
 */
package com.vmware.o11n.plugin.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Column> columns = new ArrayList<Column>();
	private final String name;
	private final Database database;

	public Table(String name, Database database) {
		this.name = name;
		this.database = database;
	}

	public String getName() {
		return name;
	}

	public Database getDatabase() {
		return database;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public Column getColumnByName(String name) {
		for (Column column : columns) {
			// First exact, case-sensitive match; null when none matches.
			if (column.getName().equals(name)) {
				return column;
			}
		}
		return null;
	}
}
