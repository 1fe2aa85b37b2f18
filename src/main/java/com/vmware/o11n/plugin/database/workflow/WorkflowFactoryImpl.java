/*
 * Each generate method first claims a workflow of its name in the category, then adds input or
 * output parameters and builds one SQL statement with a '?' for every value. That statement is
 * wrapped in a script that fetches the database by id, opens a connection, binds the parameters in
 * order and closes the connection in finally. Parameters are script expressions, either an input
 * name or an activeRecord lookup, listed in placeholder order. Update and delete find the row by
 * matching every mapped column, not only a key.
 */
package com.vmware.o11n.plugin.database.workflow;

import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.DatabaseException;
import com.vmware.o11n.plugin.database.Table;
import com.vmware.o11n.plugin.database.util.JsTypeConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Builds workflows whose scripts run one statement on the table's database, every value passed as
 * a parameter.
 */
public class WorkflowFactoryImpl implements WorkflowFactory {

	/**
	 * Name of the input holding the record that update and delete match against; it is also
	 * written into the generated script text.
	 */
	private static final String ACTIVE_RECORD = "activeRecord";

	public Workflow generateCreateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, List<Column> readOnlyColumns) {
		Workflow workflow = newWorkflow("Create active record for '" + table.getName() + "'", category, overwriteWorkflow);
		List<String> names = addColumnInputs(workflow, table, readOnlyColumns);
		// e.g. columns ID and NAME give "INSERT INTO PEOPLE (ID, NAME) VALUES (?, ?)", bound to
		// the inputs ID then NAME.
		String sql = "INSERT INTO " + table.getName() + " (" + StringUtils.join(names, ", ") + ") VALUES ("
				+ StringUtils.repeat("?", ", ", names.size()) + ")";
		workflow.setScript(script(table, sql, names, "statement.executeUpdate();\n"));
		return workflow;
	}

	public Workflow generateReadWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow) {
		Workflow workflow = newWorkflow("Read active records for '" + table.getName() + "'", category, overwriteWorkflow);
		// Read declares one output and no inputs; the script fills a variable of that same name.
		workflow.getOutParameters().put("activeRecords", "Array/ActiveRecord");
		// Each row becomes an ActiveRecord carrying the database id and table name, with one
		// setValue per mapped column; live columns that are not mapped are not read.
		StringBuilder body = new StringBuilder("var resultSet = statement.executeQuery();\nvar activeRecords = [];\n")
				.append("while (resultSet.next()) {\n\tvar record = new ActiveRecord(\"").append(table.getDatabase().getId())
				.append("\", \"").append(table.getName()).append("\");\n");
		for (Column column : table.getColumns()) {
			body.append("\trecord.setValue(\"").append(column.getName()).append("\", resultSet.getObject(\"")
					.append(column.getName()).append("\"));\n");
		}
		body.append("\tactiveRecords.push(record);\n}\n");
		// No parameters, so the empty list binds nothing.
		workflow.setScript(script(table, "SELECT * FROM " + table.getName(), new ArrayList<String>(), body.toString()));
		return workflow;
	}

	public Workflow generateUpdateWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow, List<Column> readOnlyColumns) {
		Workflow workflow = newWorkflow("Update active record for '" + table.getName() + "'", category, overwriteWorkflow);
		workflow.getInParameters().put(ACTIVE_RECORD, "ActiveRecord");
		List<String> names = addColumnInputs(workflow, table, readOnlyColumns);
		// A copy, so where can append the match values after the SET values without changing
		// names.
		List<String> parameters = new ArrayList<String>(names);
		// e.g. with ID read-only: "UPDATE PEOPLE SET NAME = ? WHERE ID = ? AND NAME = ?", bound to
		// the NAME input, then the record's ID and NAME values.
		String sql = "UPDATE " + table.getName() + " SET " + StringUtils.join(names, " = ?, ") + " = ?" + where(table, parameters);
		workflow.setScript(script(table, sql, parameters, "statement.executeUpdate();\n"));
		return workflow;
	}

	public Workflow generateDeleteWorkflow(Table table, WorkflowCategory category, boolean overwriteWorkflow) {
		Workflow workflow = newWorkflow("Delete active record for '" + table.getName() + "'", category, overwriteWorkflow);
		workflow.getInParameters().put(ACTIVE_RECORD, "ActiveRecord");
		List<String> parameters = new ArrayList<String>();
		// e.g. "DELETE FROM PEOPLE WHERE ID = ? AND NAME = ?", bound to the record's ID and NAME
		// values.
		String sql = "DELETE FROM " + table.getName() + where(table, parameters);
		workflow.setScript(script(table, sql, parameters, "statement.executeUpdate();\n"));
		return workflow;
	}

	/**
	 * Replaces a workflow of the same name in the category when overwriteWorkflow is set, else
	 * refuses and leaves the category as it was.
	 */
	private Workflow newWorkflow(String name, WorkflowCategory category, boolean overwriteWorkflow) {
		// Breaking right after the remove stops the loop before it steps over the changed list;
		// only the first same-name workflow is removed.
		for (Workflow existing : category.getWorkflows()) {
			if (existing.getName().equals(name)) {
				if (!overwriteWorkflow) {
					throw new DatabaseException("Workflow '" + name + "' already exists in category '" + category.getName() + "'");
				}
				category.getWorkflows().remove(existing);
				break;
			}
		}
		// Reached only once no clash remains, so a refusal leaves the category unchanged.
		Workflow workflow = new Workflow();
		workflow.setName(name);
		workflow.setCategory(category);
		category.getWorkflows().add(workflow);
		return workflow;
	}

	/**
	 * Adds an input per column that is not read-only and returns their names.
	 */
	private List<String> addColumnInputs(Workflow workflow, Table table, List<Column> readOnlyColumns) {
		List<String> names = new ArrayList<String>();
		for (Column column : table.getColumns()) {
			// Relies on Column equality, so a read-only list from a separate metadata read still
			// matches.
			if (!readOnlyColumns.contains(column)) {
				// Input type comes from JsTypeConverter, e.g. INTEGER gives "number".
				workflow.getInParameters().put(column.getName(), JsTypeConverter.toJsType(column.getType()));
				names.add(column.getName());
			}
		}
		return names;
	}

	/**
	 * Matches every column against the active record's value, adding those values to parameters.
	 */
	private String where(Table table, List<String> parameters) {
		List<String> conditions = new ArrayList<String>();
		for (Column column : table.getColumns()) {
			conditions.add(column.getName() + " = ?");
			// Expressions read from the record at run time, added in the same order as the
			// conditions.
			parameters.add(ACTIVE_RECORD + ".getValue(\"" + column.getName() + "\")");
		}
		return " WHERE " + StringUtils.join(conditions, " AND ");
	}

	private String script(Table table, String sql, List<String> parameters, String body) {
		// The configuration is looked up by id when the script runs, so the connection settings
		// come from it rather than from the generated text.
		StringBuilder script = new StringBuilder("var database = DatabaseManager.getDatabaseById(\"")
				.append(table.getDatabase().getId()).append("\");\n")
				.append("var connection = new JDBCConnection().getConnection(database.getConnectionURL(), database.getUsername(), database.getPassword());\n")
				.append("try {\nvar statement = connection.prepareStatement(\"").append(sql).append("\");\n");
		for (int i = 0; i < parameters.size(); i++) {
			// JDBC parameter indexes start at 1, so entry i binds placeholder i + 1.
			script.append("statement.setObject(").append(i + 1).append(", ").append(parameters.get(i)).append(");\n");
		}
		// Closing in finally releases the connection even when the statement fails.
		return script.append(body).append("} finally {\nconnection.close();\n}\n").toString();
	}
}
