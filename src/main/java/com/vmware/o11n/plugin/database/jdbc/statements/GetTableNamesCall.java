/*
 * Returns the plain table names of the connection's catalog in the order the metadata gives them.
 */
package com.vmware.o11n.plugin.database.jdbc.statements;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the names of the tables in the connection's catalog.
 */
public class GetTableNamesCall implements ConnectionCall<List<String>> {

	public List<String> call(Connection connection) throws SQLException {
		List<String> names = new ArrayList<String>();
		// A null schema and name pattern mean any; the "TABLE" type alone leaves out views and
		// system tables.
		ResultSet resultSet = connection.getMetaData().getTables(connection.getCatalog(), null, null, new String[] { "TABLE" });
		try {
			while (resultSet.next()) {
				names.add(resultSet.getString("TABLE_NAME"));
			}
		} finally {
			resultSet.close();
		}
		return names;
	}
}
