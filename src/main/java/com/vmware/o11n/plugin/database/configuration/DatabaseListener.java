/*
 * Receives the element type and id of a configuration after it is stored or deleted.
 */
package com.vmware.o11n.plugin.database.configuration;

public interface DatabaseListener {
	void elementUpdated(String type, String id);
	void elementRemoved(String type, String id);
}
