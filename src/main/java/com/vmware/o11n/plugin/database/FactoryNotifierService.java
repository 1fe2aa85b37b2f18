/*
 * Keeps the set of registered plugin factories and makes each of them drop its cached
 * DatabaseManager whenever the configuration listener reports a database element updated or
 * removed. Factories join through DatabaseManager.createScriptingSingleton and leave through
 * removePluginFactory. Set membership depends on the factories' equals and hashCode.
 */
package com.vmware.o11n.plugin.database;

import ch.dunes.vso.sdk.api.IPluginFactory;

import com.vmware.o11n.plugin.database.configuration.DatabaseListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FactoryNotifierService implements DatabaseListener {

	private static final Logger log = LoggerFactory.getLogger(FactoryNotifierService.class);

	private final Set<IDatabasePluginFactory> factories = new HashSet<IDatabasePluginFactory>();

	public FactoryNotifierService() {
		super();
	}

	public void addPluginFactory(IDatabasePluginFactory newFactory) {
		factories.add(newFactory);
	}

	public void removePluginFactory(IPluginFactory removedFactory) {
		log.debug("remove() --> removedFactory: " + removedFactory);
		factories.remove(removedFactory);
	}

	public void invalidateFactories(String nodeName) {
		log.debug("invalidateFactories() --> nodeName: " + nodeName);
		// Iterates a copy, so factories added or removed while the loop runs do not disturb the
		// iteration. The node name is only logged.
		for (IDatabasePluginFactory factory : new ArrayList<IDatabasePluginFactory>(factories)) {
			factory.invalidateAll();
		}
	}

	public void invalidateFactories() {
		invalidateFactories(DatabasePluginFactory.DATABASE);
	}

	/**
	 * The type and id are ignored; any update or removal invalidates every factory.
	 */
	public void elementUpdated(String type, String id) {
		invalidateFactories();
	}

	public void elementRemoved(String type, String id) {
		invalidateFactories();
	}
}
