/*
 * Checks that a database stored by the shared ConfigurationServiceImpl instance can be read back
 * by its id from separately built instances, and that after delete those instances no longer find
 * it.
 */
package com.vmware.o11n.plugin.database.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vmware.o11n.plugin.database.Column;
import com.vmware.o11n.plugin.database.Database;
import com.vmware.o11n.plugin.database.Table;

import java.sql.Types;

import org.junit.Test;

public class ConfigurationServiceImplTest {

	@Test
	public void storedConfigurationsAreReadByANewService() throws Exception {
		Database database = new Database();
		database.setName("kept");
		Table table = new Table("PEOPLE", database);
		table.getColumns().add(new Column("ID", Types.INTEGER));
		database.getTables().add(table);
		String id = ConfigurationServiceImpl.getInstance().store(database).getId();

		// The lookup uses a new instance rather than getInstance(), so the test passes only if
		// store makes the configuration visible beyond the shared object.
		Database read = new ConfigurationServiceImpl().findById(id);
		assertEquals("kept", read.getName());
		assertEquals(new Column("ID", Types.INTEGER), read.getTableById("PEOPLE").getColumnByName("ID"));
		ConfigurationServiceImpl.getInstance().delete(database);
		assertNull(new ConfigurationServiceImpl().findById(id));
	}
}
