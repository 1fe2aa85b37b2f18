package com.vmware.o11n.plugin.database.model;

import com.vmware.o11n.plugin.database.DatabaseType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class for connections
 *
 */
public class JDBCConnection {

	private static final Logger log = LoggerFactory.getLogger(JDBCConnection.class);

	static {
		// Register used drivers
		registerDriver(DatabaseType.ORACLE);
		registerDriver(DatabaseType.MSSQL);
		registerDriver(DatabaseType.MYSQL);
		registerDriver(DatabaseType.POSTGRESQL);
	}

	/**
	 * Loading the driver class lets the driver register with DriverManager. A failure is logged,
	 * and the remaining drivers still register.
	 */
	private static void registerDriver(DatabaseType databaseType) {
		try {
			Class.forName(databaseType.getDriverClassName()).newInstance();
		} catch (Exception ex) {
			log.error("Can't register driver: " + databaseType.getDriverClassName());
		}
	}

	public JDBCConnection() {

	}

	/**
	 * Loads and initializes the given driver class with this class's ClassLoader
	 *
	 * @param value
	 *            - driver class name
	 * @throws ClassNotFoundException
	 */
	public JDBCConnection(final String value) throws ClassNotFoundException {
		Class.forName(value, true, this.getClass().getClassLoader());
	}

	/**
	 * Open a JDBC connection
	 *
	 * @throws SQLException
	 */
	public synchronized Connection getConnection(final String url, final String username, final String password) throws SQLException {
		DriverManager.getDriver(url); // throws exception if no driver accepts the url
		return DriverManager.getConnection(url, username, password);
	}

	/**
	 * The statement's connection stays open here; the caller owns it and must close it through the
	 * statement.
	 */
	public synchronized Statement createStatement(final String url, final String username, final String password) throws SQLException {
		final Connection con = getConnection(url, username, password);
		if (con != null) {
			return con.createStatement();
		}
		return null;
	}

}
