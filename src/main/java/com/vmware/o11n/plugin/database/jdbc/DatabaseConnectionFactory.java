/*
 * Single shared factory that opens a connection from a configuration's URL, username and password
 * through JDBCConnection, turning a connect failure into a DatabaseException.
 */
package com.vmware.o11n.plugin.database.jdbc;

import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.DatabaseException;
import com.vmware.o11n.plugin.database.model.JDBCConnection;

import java.sql.Connection;
import java.sql.SQLException;

public class DatabaseConnectionFactory {

	private static final DatabaseConnectionFactory factory = new DatabaseConnectionFactory();

	public static DatabaseConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * Opens a connection with the database's URL and credentials; the caller closes it.
	 */
	public Connection getConnection(Database database) {
		try {
			return new JDBCConnection().getConnection(database.getConnectionURL(), database.getUsername(), database.getPassword());
		} catch (SQLException e) {
			// Keeps the SQL failure as cause while the message names the URL that failed.
			throw new DatabaseException("Cannot connect to " + database.getConnectionURL(), e);
		}
	}
}
