package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sun.rowset.CachedRowSetImpl2;

import wfr.sys.WFRFormData;

/**
 * Paging, in-memory insert / update and the metadata XML cache, on a connection that answers every
 * query with the same five rows (ID 1..5, NAME n1..n5), so no database server is needed.
 */
public class WFRResultSetTest {

	private static ResultSet rows() throws Exception {
		List<List<Object>> rows = new ArrayList<List<Object>>();
		for (int i = 1; i <= 5; i++)
			rows.add(Arrays.<Object>asList(i, "n" + i));
		CachedRowSetImpl2 rs = new CachedRowSetImpl2();
		rs.populateList(Arrays.asList("ID", "NAME"), Arrays.asList(Types.INTEGER, Types.VARCHAR), rows);
		return rs;
	}

	private static Object stub(Class<?> type, Object[] result) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> {
			if (m.getName().equals("executeQuery"))
				return rows();
			if (m.getName().startsWith("prepareStatement"))
				return stub(PreparedStatement.class, result);
			Class<?> r = m.getReturnType();
			return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
		});
	}

	/** A DBConnection over the stub connection, made without opening a real one. */
	private static DBConnection connection() throws Exception {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		DBConnection con = (DBConnection) ((sun.misc.Unsafe) f.get(null)).allocateInstance(DBConnection.class);
		set(con, "connection", stub(Connection.class, null));
		set(con, "properties", new DBConnection.DBConnectionProperties());
		return con;
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = DBConnection.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	private static CachedResultSet open(int pageSize) throws Exception {
		CachedResultSet rs = new CachedResultSet("SELECT ID, NAME FROM T", new ArrayList<Object>(), connection(), pageSize, -1, -1);
		rs.open();
		return rs;
	}

	@Test
	public void pagesAreReadOnDemandAndRowsAreNumberedAcrossPages() throws Exception {
		CachedResultSet rs = open(2);
		assertEquals(1, rs.cache.size());
		for (int i = 1; i <= 5; i++) {
			assertTrue(rs.next());
			assertEquals(i, rs.getRow());
			assertEquals("n" + i, rs.getString("NAME"));
		}
		assertFalse(rs.next());
		assertEquals(3, rs.cache.size());
		assertTrue(rs.absolute(2));
		assertEquals(0, rs.page());
		assertTrue(rs.absolute(-1));
		assertEquals("n5", rs.getString("NAME"));
		assertTrue(rs.previous());
		assertEquals("n4", rs.getString("NAME"));
		assertTrue(rs.previous());
		assertEquals("n3", rs.getString("NAME"));
	}

	@Test
	public void anUpdatedRowKeepsItsOldValuesUntilUpdateRow() throws Exception {
		CachedResultSet rs = open(2);
		rs.absolute(3);
		rs.updateObject("NAME", "x");
		assertTrue(rs.changed("NAME"));
		assertTrue(rs.changed());
		assertFalse(rs.changed("ID"));
		assertEquals("n3", rs.getOldObject("NAME"));
		rs.updateRow();
		assertEquals("x", rs.getString("NAME"));
		assertFalse(rs.changed());
	}

	@Test
	public void aCachedInsertBecomesTheCurrentRowAfterTheCurrentPageUntilDeleted() throws Exception {
		CachedResultSet rs = open(2);
		rs.next();
		rs.moveToInsertRow();
		rs.updateObject("ID", 9);
		rs.updateObject("NAME", "new");
		assertTrue(rs.cacheInsert(new WFRFormData()));
		assertTrue(rs.isCached());
		assertEquals(1, rs.page());
		assertEquals(3, rs.getRow());
		assertEquals("new", rs.getString("NAME"));
		assertTrue(rs.next());
		assertEquals("n3", rs.getString("NAME"));
		rs.previous();
		rs.deleteRow();
		assertFalse(rs.isCached());
	}

	@Test
	public void anUpdatePassesOnlyTheChangedValuesAndTheKeyAsParameters() throws Exception {
		CachedResultSet rs = open(2);
		rs.next();
		WFRFormData data = new WFRFormData(rs, null, null, null, null);
		data.add("ID", 1, null, true);
		data.add("NAME", "other", null, true);
		data.add("ID_PK", 1, null, false);
		assertEquals(Arrays.<Object>asList("other", 1), data.getValues());
		data.updateResultSet();
		assertEquals("other", rs.getString("NAME"));
	}

	@Test
	public void metadataCacheFileGivesBackTheColumns() throws Exception {
		DBConnection con = connection();
		File dir = Files.createTempDirectory("meta").toFile();
		con.setMetadataCacheFolder(dir.getPath());
		File file = new File(dir, "m.xml");
		con.saveResultSetForMetadata(rows(), file);
		ResultSetMetaData md = new XMLResultSet(file).getMetaData();
		assertEquals(2, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2));
		assertEquals(Types.INTEGER, md.getColumnType(1));
	}
}
