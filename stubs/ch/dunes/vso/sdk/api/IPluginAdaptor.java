// Stand-in for the orchestration server's type of the same name: only what the plug-in uses.
package ch.dunes.vso.sdk.api;

public interface IPluginAdaptor {
	void setPluginName(String pluginName);
	IPluginFactory createPluginFactory(String sessionId, String username, String password, IPluginNotificationHandler pluginNotificationHandler);
	void uninstallPluginFactory(IPluginFactory factory);
}
