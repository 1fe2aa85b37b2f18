// Stand-in for the orchestration server's type of the same name: only what the plug-in uses.
package ch.dunes.vso.sdk.api;

import java.util.List;

public interface IPluginFactory {
	void executePluginCommand(String cmd) throws PluginExecutionException;
	Object find(String type, String id);
	QueryResult findAll(String type, String query);
	HasChildrenResult hasChildrenInRelation(String parentType, String parentId, String relationName);
	List<?> findRelation(String parentType, String parentId, String relationName);
	void invalidate(String type, String id);
	void invalidateAll();
}
