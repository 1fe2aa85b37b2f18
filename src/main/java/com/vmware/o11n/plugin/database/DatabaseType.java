/*
 * Lists the supported database kinds, each with the description kept in a configuration's type
 * field, the short name a JDBC URL must carry after "jdbc:", and the JDBC driver class name.
 * Descriptions are matched exactly.
 */
package com.vmware.o11n.plugin.database;

public enum DatabaseType {
	ORACLE("Oracle", "oracle", "oracle.jdbc.OracleDriver"),
	MSSQL("SQL Server", "jtds", "net.sourceforge.jtds.jdbc.Driver"),
	MYSQL("MySQL", "mysql", "com.mysql.cj.jdbc.Driver"),
	POSTGRESQL("PostgreSQL", "postgresql", "org.postgresql.Driver"),
	HSQLDB("HSQLDB", "hsqldb", "org.hsqldb.jdbc.JDBCDriver");

	private final String description;
	private final String shortName;
	private final String driverClassName;

	private DatabaseType(String description, String shortName, String driverClassName) {
		this.description = description;
		this.shortName = shortName;
		this.driverClassName = driverClassName;
	}

	public String getDescription() {
		return description;
	}

	public String getShortName() {
		return shortName;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	/**
	 * Returns null when no type has the given description.
	 */
	public static DatabaseType getTypeByDescription(String description) {
		for (DatabaseType type : values()) {
			// Case-sensitive, so "postgresql" finds nothing; a null description also gives null,
			// since equals(null) is false.
			if (type.getDescription().equals(description)) {
				return type;
			}
		}
		return null;
	}
}
