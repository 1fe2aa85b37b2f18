/*
 * Gives each ConnectionCall a fresh connection and always closes it afterwards, turning SQL
 * failures into DatabaseException.
 */
package com.vmware.o11n.plugin.database.jdbc;

import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.DatabaseException;
import com.vmware.o11n.plugin.database.jdbc.statements.ConnectionCall;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a call on a new connection to the database and closes the connection afterwards.
 */
public class DBStatementExecutor {

	private static final Logger log = LoggerFactory.getLogger(DBStatementExecutor.class);

	public static <T> T call(Database database, ConnectionCall<T> call) {
		Connection connection = DatabaseConnectionFactory.getFactory().getConnection(database);
		try {
			// Only SQLException is wrapped; runtime failures from the call pass through unchanged,
			// still after the close below.
			return call.call(connection);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			try {
				connection.close();
			} catch (SQLException e) {
				// A close failure is only logged, so it never hides the call's result or its
				// exception.
				log.warn(e.getLocalizedMessage(), e);
			}
		}
	}
}
