/*
 * Pins down what gets closed when a ResultSet from DatabaseConnector.openSQL is closed. A
 * connection that openSQL opened itself, including when null is passed, closes with it. A
 * connection passed in stays open, and only the statement closes.
 */
package dortetor.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class DatabaseConnectorTest {

	@Test
	public void closingTheResultSetClosesTheConnectionOpenedForIt() throws Exception {
		ResultSet rs = DatabaseConnector.openSQL("select 1");
		Connection c = rs.getStatement().getConnection();
		rs.close();
		assertTrue(c.isClosed());
	}

	@Test
	public void closingTheResultSetClosesItsStatementAndKeepsTheGivenConnection() throws Exception {
		Connection c = DatabaseConnector.getConnection();
		ResultSet rs = DatabaseConnector.openSQL("select 1", c);
		Statement st = rs.getStatement();
		rs.close();
		assertTrue(st.isClosed());
		assertFalse(c.isClosed());
		// The test closes the connection it was given itself, since openSQL leaves it open.
		c.close();
		rs = DatabaseConnector.openSQL("select 1", null);
		c = rs.getStatement().getConnection();
		rs.close();
		assertTrue(c.isClosed());
	}
}
