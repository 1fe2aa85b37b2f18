// Stand-in for the orchestration server: loads the plug-in through its adaptor, runs one script
// for one session and prints the inventory. It does the server's part and no more.
package host;

import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.DatabasePluginAdaptor;
import com.vmware.o11n.plugin.database.DatabasePluginFactory;
import com.vmware.o11n.plugin.database.Table;
import com.vmware.o11n.plugin.database.model.DatabaseManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Host {

	/**
	 * Arguments: the script file, the session's username and password.
	 */
	public static void main(String[] args) throws Exception {
		DatabasePluginAdaptor adaptor = new DatabasePluginAdaptor();
		adaptor.setPluginName("Database");
		IPluginFactory factory = adaptor.createPluginFactory("session-1", args[1], args.length > 2 ? args[2] : "",
				new IPluginNotificationHandler() {
					public void notifyElementInvalidate(String type, String id) {
						System.out.println("Invalidated: " + type + ", " + id);
					}
				});
		run(createEngine(factory), new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
		for (Object database : factory.findAll(DatabasePluginFactory.DATABASE, null).getElements()) {
			String databaseId = ((Database) database).getId();
			System.out.println("Database " + ((Database) database).getName() + " [" + databaseId + "]");
			for (Object table : factory.findRelation(DatabasePluginFactory.DATABASE, databaseId, null)) {
				String tableId = databaseId + "@" + ((Table) table).getName();
				System.out.println("  Table " + ((Table) table).getName() + " [" + tableId + "]");
				for (Object column : factory.findRelation(DatabasePluginFactory.TABLE, tableId, null)) {
					System.out.println("    Column " + ((Column) column).getName() + " [" + tableId + "@" + ((Column) column).getName() + "]");
				}
			}
		}
		adaptor.uninstallPluginFactory(factory);
	}

	/**
	 * A script engine as the server gives it to the plug-in's scripts.
	 */
	public static ScriptEngine createEngine(IPluginFactory factory) {
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("rhino");
		engine.put("DatabaseManager", DatabaseManager.createScriptingSingleton(factory));
		engine.put("factory", factory);
		return engine;
	}

	/**
	 * Runs a script with the plug-in's scripting classes reachable by name.
	 */
	public static Object run(ScriptEngine engine, String script) throws ScriptException {
		return engine.eval("with (new JavaImporter(Packages.com.vmware.o11n.plugin.database.Database,"
				+ " Packages.com.vmware.o11n.plugin.database.ActiveRecord, Packages.com.vmware.o11n.plugin.database.model.JDBCConnection,"
				+ " Packages.ch.dunes.model.workflow.WorkflowCategory)) {\n" + script + "\n}");
	}
}
