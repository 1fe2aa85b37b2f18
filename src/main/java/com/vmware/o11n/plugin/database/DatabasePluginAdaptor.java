/*
 * Links the plugin to the server. Every factory it creates is handed the same notifier service,
 * which the constructor registers with the configuration singleton, so a stored or deleted
 * configuration reaches every live factory. uninstallPluginFactory takes a factory out of that
 * service, after which it gets no more notices. setPluginName should run before factories are
 * created, since each factory receives the name current at its creation.
 */
package com.vmware.o11n.plugin.database;

import ch.dunes.vso.sdk.api.IPluginAdaptor;
import ch.dunes.vso.sdk.api.IPluginFactory;
import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.database.configuration.ConfigurationServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point the server loads: creates one factory per session, all sharing one notifier service
 * that listens to configuration changes.
 */
public class DatabasePluginAdaptor implements IPluginAdaptor {

	private static final Logger log = LoggerFactory.getLogger(DatabasePluginAdaptor.class);

	private final FactoryNotifierService notifierService = new FactoryNotifierService();
	private String pluginName;

	public DatabasePluginAdaptor() {
		ConfigurationServiceImpl.getInstance().addListener(notifierService);
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public IPluginFactory createPluginFactory(String sessionId, String username, String password,
			IPluginNotificationHandler pluginNotificationHandler) {
		log.debug("createPluginFactory() --> sessionId: " + sessionId + ", username: " + username);
		return new DatabasePluginFactory(pluginName, sessionId, username, password, pluginNotificationHandler, notifierService);
	}

	public void uninstallPluginFactory(IPluginFactory factory) {
		notifierService.removePluginFactory(factory);
	}
}
