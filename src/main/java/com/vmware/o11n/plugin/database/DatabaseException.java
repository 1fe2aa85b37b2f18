/*
 * Unchecked exception the plugin throws for configuration, connection and SQL failures, optionally
 * wrapping a cause.
 */
package com.vmware.o11n.plugin.database;

public class DatabaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
