/*
 * Tests NamedParameterStatement with a fake connection built from dynamic proxies, so no database
 * is needed. The connection records the SQL it is asked to prepare, and the prepared statement
 * records each setter call as method name, index and value. The recorded list then shows how named
 * parameters were turned into positional ones.
 */
package dortetor.data;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NamedParameterStatementTest {

	private final List<String> calls = new ArrayList<String>();

	/** A Connection whose prepareStatement and statement setters only record their arguments. */
	private Connection recordingConnection() {
		PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PreparedStatement.class }, (p, m, args) -> {
					// Records an entry such as setInt2=7 and returns null for any statement method
					// called.
					calls.add(m.getName() + args[0] + "=" + args[1]);
					return null;
				});
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(p, m, args) -> {
					// Every Connection method logs its first argument and returns the recording
					// statement; for prepareStatement that argument is the SQL text.
					calls.add((String) args[0]);
					return ps;
				});
	}

	@Test
	public void repeatedNamesBindEveryPlaceAndQuotedTextStays() throws SQLException {
		NamedParameterStatement nps = new NamedParameterStatement(recordingConnection(),
				"update t set NAME = :NAME, T = 'at :NAME' where (ID = :ID) or (PARENT_ID = :ID);");
		nps.setInt("ID", 7);
		nps.setString("NAME", "a");
		// NAME takes position 1 and ID positions 2 and 3; the quoted :NAME stays literal and takes
		// no position.
		assertEquals("[update t set NAME = ?, T = 'at :NAME' where (ID = ?) or (PARENT_ID = ?);, "
				+ "setInt2=7, setInt3=7, setString1=a]", calls.toString());
	}

	@Test(expected = SQLException.class)
	public void unknownNameFails() throws SQLException {
		// Lower-case id does not match :ID, so names are looked up case-sensitively.
		new NamedParameterStatement(recordingConnection(), "delete from t where ID = :ID").setInt("id", 1);
	}
}
