/*
 * Resolves the plugin's inventory objects (databases, tables, columns and active records) by type
 * name and string id, and lists their children for the SDK's object browser. Table ids take the
 * form "databaseId@tableId" and column ids "databaseId@tableId@columnName". find, findAll,
 * findRelation and hasChildrenInRelation all go through one DatabaseManager that is created on
 * first use. invalidate and invalidateAll drop that manager, so the next lookup builds a fresh
 * one, and they tell the notification handler. equals and hashCode use plugin name, session id,
 * username and password, so a HashSet of factories holds one entry for factories matching on all
 * four.
 */
package com.vmware.o11n.plugin.database;

import ch.dunes.vso.sdk.api.HasChildrenResult;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;
import ch.dunes.vso.sdk.api.PluginExecutionException;
import ch.dunes.vso.sdk.api.QueryResult;

import com.vmware.o11n.plugin.database.model.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabasePluginFactory implements IPluginFactory, IDatabasePluginFactory {

	/**
	 * Type names compared in find, findAll, findRelation and hasChildrenInRelation; ROOT_FINDER
	 * only ever appears as a parent type, standing for the top-level list of databases.
	 */
	public static final String ROOT_FINDER = "RootFinder";
	public static final String DATABASE = "Database";
	public static final String TABLE = "Table";
	public static final String COLUMN = "Column";
	public static final String ACTIVE_RECORD = "ActiveRecord";

	private static final Logger log = LoggerFactory.getLogger(DatabasePluginFactory.class);

	private String pluginName;
	/**
	 * Read only by equals and hashCode; there is no getter for it.
	 */
	private String sessionId;
	/**
	 * Username and password are exposed through getUsername and getPassword, which DatabaseManager
	 * copies into databases that use per-user sessions.
	 */
	private String username;
	private String password;
	private IPluginNotificationHandler pluginNotificationHandler;
	/**
	 * Null until getDatabaseManager first runs, and set back to null by invalidate and
	 * invalidateAll.
	 */
	private DatabaseManager databaseManager;
	private final FactoryNotifierService notifierService;

	public DatabasePluginFactory(String pluginName, String sessionId,
			String username, String password,
			IPluginNotificationHandler pluginNotificationHandler,
			FactoryNotifierService factoryNotifierService) {
		log.debug("new DatabasePluginFactory() --> username: " + username);
		this.pluginName = pluginName;
		this.sessionId = sessionId;
		this.username = username;
		this.password = password;
		this.pluginNotificationHandler = pluginNotificationHandler;
		this.notifierService = factoryNotifierService;
	}

	/**
	 * Commands are only logged; none is acted on.
	 */
	public void executePluginCommand(String cmd) throws PluginExecutionException {
		log.debug("executePluginCommand() --> cmd: " + cmd);
	}

	public Object find(String type, String id) {
		log.debug("find() --> type: " + type + ", id: " + id);
		if (DATABASE.equals(type)) {
			return getDatabaseManager().getDatabaseById(id);
		} else if (TABLE.equals(type)) {
			// For example "db1@t2" splits into ["db1", "t2"]; any other number of parts is
			// rejected. String.split drops trailing empty parts, so "db1@" yields one part and
			// also throws.
			String[] split = id.split("@");
			if (split.length != 2) {
				throw new IllegalArgumentException("Illegal table identifier: " + id);
			}
			Database database = getDatabaseManager().getDatabaseById(split[0]);
			// An unknown database or table falls through to the final return null.
			if (database != null) {
				return database.getTableById(split[1]);
			}
		} else if (COLUMN.equals(type)) {
			String[] split = id.split("@");
			if (split.length != 3) {
				throw new IllegalArgumentException("Illegal column identifier: " + id);
			}
			Database database = getDatabaseManager().getDatabaseById(split[0]);
			if (database != null) {
				Table table = database.getTableById(split[1]);
				if (table != null) {
					return table.getColumnByName(split[2]);
				}
			}
		} else if (ACTIVE_RECORD.equals(type)) {
			// Active records are rebuilt from the id string itself rather than looked up through
			// the manager.
			return ActiveRecord.deseriallize(id);
		}

		// Unknown types and ids whose parent database or table is missing end here.
		return null;
	}

	public QueryResult findAll(String type, String query) {
		log.debug("findAll() --> type: " + type + ", query: " + query);
		if (DATABASE.equals(type)) {
			// The query is ignored for databases. For tables and columns it is passed on as the
			// parent id, so a null query for TABLE lists the tables of every database, and a
			// COLUMN query must be a "databaseId@tableId" id.
			return new QueryResult(findRelation(ROOT_FINDER, null, null));
		} else if (TABLE.equals(type)) {
			return new QueryResult(findRelation(DATABASE, query, null));
		} else if (COLUMN.equals(type)) {
			return new QueryResult(findRelation(TABLE, query, null));
		}

		return new QueryResult();
	}

	public HasChildrenResult hasChildrenInRelation(String parentType,
			String parentId, String relationName) {
		log.debug("hasChildrenInRelation() --> parentType: " + parentType + ", parentId: " + parentId + ", relationName: " + relationName);
		if (ROOT_FINDER.equals(parentType)) {
			return getDatabaseManager().getDatabases().isEmpty() ? HasChildrenResult.No : HasChildrenResult.Yes;
		} else if (DATABASE.equals(parentType)) {
			Database database = getDatabaseManager().getDatabaseById(parentId);
			if (database == null) {
				return HasChildrenResult.No;
			}

			return database.getTables().isEmpty() ? HasChildrenResult.No : HasChildrenResult.Yes;
		} else if (TABLE.equals(parentType)) {
			// Tables always answer Unknown, without looking up their columns.
			return HasChildrenResult.Unknown;
		}

		return HasChildrenResult.Unknown;
	}

	public List<?> findRelation(String parentType, String parentId,
			String relationName) {
		log.debug("findRelation() --> parentType: " + parentType + ", parentId: " + parentId + ", relationName: " + relationName);
		if (ROOT_FINDER.equals(parentType)) {
			return getDatabaseManager().getDatabases();
		} else if (DATABASE.equals(parentType)) {
			// A null parent id under DATABASE means the tables of every configured database,
			// merged in the order the databases are listed.
			if (parentId == null) {
				List<Database> databases = getDatabaseManager().getDatabases();
				List<Table> allTables = new ArrayList<Table>();
				for (Database database : databases) {
					allTables.addAll(database.getTables());
				}
				return allTables;
			} else {
				Database database = getDatabaseManager().getDatabaseById(parentId);
				if (database != null) {
					return database.getTables();
				}
			}
		} else if (TABLE.equals(parentType) && parentId != null) {
			DatabaseManager manager = getDatabaseManager();
			// Unlike find, this only needs at least two parts and ignores any after the table id:
			// "db1@t2@x" still returns the columns of t2.
			String[] split = parentId.split("@");
			Database database = manager.getDatabaseById(split[0]);
			if (database != null && split.length > 1) {
				Table table = database.getTableById(split[1]);
				if (table != null) {
					return table.getColumns();
				}
			}
		}

		return null;
	}

	public void invalidate(String type, String id) {
		log.debug("invalidate() --> type: " + type + ", id: " + id);
		// The type and id are not used; the whole manager is dropped, and the handler is notified
		// with null arguments.
		databaseManager = null;
		pluginNotificationHandler.notifyElementInvalidate(null, null);
	}

	public void invalidateAll() {
		log.debug("invalidateAll()");
		databaseManager = null;
		pluginNotificationHandler.notifyElementInvalidate(null, null);
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Equality uses the same fields as hashCode: plugin name, session, username and password.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) { return false; }
		if (obj == this) { return true; }
		if (obj.getClass() != getClass()) {
			return false;
		}
		// sessionId is read straight from the field because it has no getter.
		DatabasePluginFactory factory = (DatabasePluginFactory)obj;
		return new EqualsBuilder()
		.append(pluginName, factory.getPluginName())
		.append(sessionId, factory.sessionId)
		.append(username, factory.getUsername())
		.append(password, factory.getPassword())
		.isEquals();
	}

	public DatabaseManager getDatabaseManager() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager(this);
		}

		return databaseManager;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
		.append(pluginName)
		.append(sessionId)
		.append(username)
		.append(password)
		.toHashCode();
	}

	@Override
	public void invalidateFactories() {
		// The shared notifier calls invalidateAll on every factory registered with it, including
		// this one if it has been registered.
		getNotifierService().invalidateFactories();
	}

	@Override
	public FactoryNotifierService getNotifierService() {
		return notifierService;
	}

	@Override
	public IPluginNotificationHandler getPluginNotificationHandler() {
		return pluginNotificationHandler;
	}
}
