// Stand-in for the orchestration server's type of the same name: only what the plug-in uses.
package ch.dunes.vso.sdk.api;

public interface IPluginNotificationHandler {
	void notifyElementInvalidate(String type, String id);
}
