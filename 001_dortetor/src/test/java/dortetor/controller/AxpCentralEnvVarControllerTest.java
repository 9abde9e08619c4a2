/*
 * Stores an environment variable row directly, then checks two things: AxpCentralEnvVariables
 * returns the stored integer instead of the default, and reading leaves the row's value unchanged.
 */
package dortetor.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.AxpCentralEnvVariables;
import dortetor.data.DatabaseConnector;

public class AxpCentralEnvVarControllerTest {

	@Test
	public void storedSettingIsReadByNameAndNotOverwritten() {
		Connection c = DatabaseConnector.getConnection();
		// Clears both the fixed id and the name first, so a row left by an earlier run cannot
		// collide with the insert.
		DatabaseConnector.executeSQL("delete from axp_env_vars where (id = 9001) or (var_name = 'TestOrderDays')", c);
		DatabaseConnector.executeSQL("insert into axp_env_vars (id, var_name, var_value, pharm_id) values (9001, 'TestOrderDays', '7', 0)", c);
		// Expecting 7 rather than the default 3 shows that the stored value was found by its name.
		assertEquals(7, new AxpCentralEnvVariables(c).getIntVarValue("TestOrderDays", 3));
		assertEquals("7", DatabaseConnector.getSQLValue("select var_value from axp_env_vars where var_name = 'TestOrderDays'", c));
		DatabaseConnector.executeSQL("delete from axp_env_vars where var_name = 'TestOrderDays'", c);
	}
}
