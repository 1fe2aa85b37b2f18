/*
 * Persistence contract for database configurations: save, delete, look up by id and list all, each
 * allowed to fail with IOException.
 */
package com.vmware.o11n.plugin.database.configuration;

import com.vmware.o11n.plugin.database.Database;

import java.io.IOException;
import java.util.List;

public interface ConfigurationService {

	/**
	 * Gives a database without an id a new one, saves it and returns the stored database.
	 */
	Database store(Database database) throws IOException;

	void delete(Database database) throws IOException;

	Database findById(String id) throws IOException;

	List<Database> getAll() throws IOException;
}
