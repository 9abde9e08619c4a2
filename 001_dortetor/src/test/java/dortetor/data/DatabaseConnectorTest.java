package dortetor.data;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DatabaseConnectorTest {

	@Test
	public void closingTheResultSetClosesTheConnectionOpenedForIt() throws Exception {
		ResultSet rs = DatabaseConnector.openSQL("select 1");
		Connection c = rs.getStatement().getConnection();
		rs.close();
		assertTrue(c.isClosed());
	}
}
