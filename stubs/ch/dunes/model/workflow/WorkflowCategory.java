// Stand-in for the orchestration server's type of the same name: a plain holder of a category's workflows.
package ch.dunes.model.workflow;

import java.util.ArrayList;
import java.util.List;

public class WorkflowCategory {
	private final List<Workflow> workflows = new ArrayList<Workflow>();
	private String name;

	public WorkflowCategory(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Workflow> getWorkflows() {
		return workflows;
	}
}
