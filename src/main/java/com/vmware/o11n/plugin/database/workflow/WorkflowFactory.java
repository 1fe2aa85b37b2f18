/*
 * Builds create, read, update and delete workflows for a mapped table and places them in the given
 * category; overwriteWorkflow chooses between replacing a workflow of the same name and refusing.
 * Columns in readOnlyColumns get no input.
 */
package com.vmware.o11n.plugin.database.workflow;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.Table;

import java.util.List;

public interface WorkflowFactory {
	Workflow generateCreateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, List<Column> readOnlyColumns);
	Workflow generateReadWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow);
	Workflow generateUpdateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, List<Column> readOnlyColumns);
	Workflow generateDeleteWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow);
}
