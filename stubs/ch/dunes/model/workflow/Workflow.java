// Stand-in for the orchestration server's type of the same name: a plain holder of what the plug-in sets.
package ch.dunes.model.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

public class Workflow {
	private final Map<String, String> inParameters = new LinkedHashMap<String, String>();
	private final Map<String, String> outParameters = new LinkedHashMap<String, String>();
	private String name;
	private WorkflowCategory category;
	private String script;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WorkflowCategory getCategory() {
		return category;
	}

	public void setCategory(WorkflowCategory category) {
		this.category = category;
	}

	/** Parameter name to type name, in order. */
	public Map<String, String> getInParameters() {
		return inParameters;
	}

	public Map<String, String> getOutParameters() {
		return outParameters;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
