/*
 * Checks against the live database that saving an edited user group keeps its group_id null. A
 * group row is inserted directly, loaded through AppUserController, given a new comment, saved,
 * and its group_id is read back.
 */
package dortetor.controller;

import static org.junit.Assert.assertNull;

import java.sql.Connection;

import org.junit.Test;

import dortetor.businessobjects.AppUser;
import dortetor.data.DatabaseConnector;

public class AppUserControllerTest {

	@Test
	public void editedGroupIsSavedAsAGroup() throws Exception {
		Connection c = DatabaseConnector.getConnection();
		// The row starts with a null group_id, which is the state the assertion expects to survive
		// the save.
		DatabaseConnector.executeSQL("insert into app_user_central (group_id, name, comment) values (null, 'Касиери', '')", c);
		int aGroupID = DatabaseConnector.getLastID(c);
		AppUser aGroup = new AppUser();
		AppUserController.loadAppUser(aGroup, aGroupID, c);
		aGroup.setComment("нощна смяна");
		AppUserController.save(aGroup, c);
		String aStoredGroupID = DatabaseConnector.getSQLValue("select group_id from app_user_central where id = " + aGroupID, c);
		// The row is removed before the assertion, so a failed check still leaves no test row
		// behind.
		DatabaseConnector.executeSQL("delete from app_user_central where id = " + aGroupID, c);
		assertNull(aStoredGroupID);
	}
}
