/*
 * Lets DatabaseManager and FactoryNotifierService use a plugin factory for its session
 * credentials, its shared notifier, its lazily built manager and cache invalidation.
 */
package com.vmware.o11n.plugin.database;

import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.database.model.DatabaseManager;

public interface IDatabasePluginFactory {
	DatabaseManager getDatabaseManager();
	public void invalidateFactories();
	public String getUsername();
	public String getPassword();
	public void invalidateAll();
	public FactoryNotifierService getNotifierService();
	public IPluginNotificationHandler getPluginNotificationHandler();
}
