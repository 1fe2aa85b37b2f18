/*
 * Produces a table's columns as name and JDBC type, run through DBStatementExecutor on a
 * connection it does not own.
 */
package com.vmware.o11n.plugin.database.jdbc.statements;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.Table;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the columns of a table from the connection's metadata.
 */
public class GetTableColumnsCall implements ConnectionCall<List<Column>> {

	private final Table table;

	public GetTableColumnsCall(Table table) {
		this.table = table;
	}

	public List<Column> call(Connection connection) throws SQLException {
		List<Column> columns = new ArrayList<Column>();
		// Any schema within the connection's catalog; the name must match the case the database
		// stores, e.g. "PEOPLE" in HSQLDB.
		ResultSet resultSet = connection.getMetaData().getColumns(connection.getCatalog(), null, table.getName(), null);
		try {
			while (resultSet.next()) {
				// DATA_TYPE holds a java.sql.Types code, stored unchanged.
				columns.add(new Column(resultSet.getString("COLUMN_NAME"), resultSet.getInt("DATA_TYPE")));
			}
		} finally {
			// Closed in finally so a failed read does not leave the result set open; the
			// connection stays with the caller.
			resultSet.close();
		}
		return columns;
	}
}
