/*
 * Persists each configuration with Java serialization and tells every registered listener after a
 * successful store or delete, so sessions can drop cached state. One JVM-wide instance is shared
 * through getInstance, and the copy-on-write listener list allows registering while a notification
 * is running. Reading a file back needs Database, Table and Column classes compatible with those
 * that wrote it.
 */
package com.vmware.o11n.plugin.database.configuration;

import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.DatabasePluginFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each database configuration in a file of its own, in the folder named by the system
 * property "database.plugin.configuration.dir" (default: ".database-plugin" in the user's home).
 */
public class ConfigurationServiceImpl implements ConfigurationService {

	/**
	 * Created at class load, so the folder property is read once and later changes have no effect.
	 */
	private static final ConfigurationServiceImpl instance = new ConfigurationServiceImpl();

	private final List<DatabaseListener> listeners = new CopyOnWriteArrayList<DatabaseListener>();
	private final File folder = new File(System.getProperty("database.plugin.configuration.dir",
			new File(System.getProperty("user.home"), ".database-plugin").getPath()));

	ConfigurationServiceImpl() {
	}

	public static ConfigurationServiceImpl getInstance() {
		return instance;
	}

	public void addListener(DatabaseListener listener) {
		listeners.add(listener);
	}

	public Database store(Database database) throws IOException {
		// A given id is kept, so storing the same configuration again overwrites the same file.
		if (database.getId() == null) {
			database.setId(UUID.randomUUID().toString());
		}
		// The result is ignored; if the folder cannot be made, opening the file below fails with
		// an IOException.
		folder.mkdirs();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(database.getId())));
		try {
			out.writeObject(database);
		} finally {
			out.close();
		}
		// Listeners hear only after the file is written and closed; a write failure skips them.
		for (DatabaseListener listener : listeners) {
			listener.elementUpdated(DatabasePluginFactory.DATABASE, database.getId());
		}
		return database;
	}

	public void delete(Database database) throws IOException {
		// A missing file also makes delete return false, so deleting an unknown id throws and no
		// listener is told.
		if (!getFile(database.getId()).delete()) {
			throw new IOException("Cannot delete the configuration of " + database.getId());
		}
		for (DatabaseListener listener : listeners) {
			listener.elementRemoved(DatabasePluginFactory.DATABASE, database.getId());
		}
	}

	/**
	 * Returns null when no configuration has the given id.
	 */
	public Database findById(String id) throws IOException {
		File file = getFile(id);
		return file.isFile() ? read(file) : null;
	}

	public List<Database> getAll() throws IOException {
		List<Database> databases = new ArrayList<Database>();
		// Null when the folder does not exist yet, which gives an empty list; every entry must be
		// a stored configuration, as any other file makes read fail.
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				databases.add(read(file));
			}
		}
		return databases;
	}

	private File getFile(String id) {
		// e.g. id "42" maps to "42.ser" inside the folder.
		return new File(folder, id + ".ser");
	}

	private Database read(File file) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		try {
			return (Database) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}
}
