// Stand-in for the orchestration server's type of the same name: only what the plug-in uses.
package ch.dunes.vso.sdk.api;

public class PluginExecutionException extends Exception {
	private static final long serialVersionUID = 1L;
}
