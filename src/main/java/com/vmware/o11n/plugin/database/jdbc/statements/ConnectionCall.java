/*
 * One unit of work on an open connection it neither opens nor closes, returning a typed result.
 */
package com.vmware.o11n.plugin.database.jdbc.statements;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionCall<T> {
	T call(Connection connection) throws SQLException;
}
