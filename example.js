// Run by the host stand-in: maps an in-memory HSQLDB database with two tables, then generates the
// four workflows for one table and runs their scripts on a row.
var url = "jdbc:hsqldb:mem:example";
var statement = new JDBCConnection().createStatement(url, "SA", "");
statement.execute("CREATE TABLE people (id INTEGER PRIMARY KEY, name VARCHAR(50))");
statement.execute("CREATE TABLE pets (id INTEGER PRIMARY KEY, owner INTEGER, kind VARCHAR(20))");
statement.getConnection().close();

var databases = DatabaseManager.getDatabases();
for (var i = 0; i < databases.size(); i++) {
	if (databases.get(i).getName() == "example") {
		DatabaseManager.removeDatabase(databases.get(i));
	}
}
var database = new Database();
database.setName("example");
database.setType("HSQLDB");
database.setConnectionURL(url);
database.setSessionMode("Per User Session");
DatabaseManager.addDatabase(database);

var people = database.getTableById("PEOPLE");
var category = new WorkflowCategory("Generated");
var create = DatabaseManager.generateCreateWorkflow(people, category, false, null);
var read = DatabaseManager.generateReadWorkflow(people, category, false);
var update = DatabaseManager.generateUpdateWorkflow(people, category, false, null);
var remove = DatabaseManager.generateDeleteWorkflow(people, category, false);
print(create.getName() + " inputs: " + create.getInParameters());

var ID = 1, NAME = "Ann Lee";
eval(String(create.getScript()));
eval(String(read.getScript()));
print("Read: " + activeRecords[0].getValue("NAME"));
var activeRecord = activeRecords[0];
NAME = "Ann Smith";
eval(String(update.getScript()));
eval(String(read.getScript()));
print("Updated: " + activeRecords[0].getValue("NAME"));
activeRecord = activeRecords[0];
eval(String(remove.getScript()));
eval(String(read.getScript()));
print("Rows after delete: " + activeRecords.length);
