/*
 * Exercises the cached and paged result sets, form data posting, the metadata XML cache and key
 * generation against a live database connection. Before each test, connect() rebuilds the table
 * and inserts five rows through execInsertStatement, and close() releases the connection
 * afterwards. open() builds a CachedResultSet over the table ordered by ID with a chosen page
 * size. nameInTable() reads a name straight from the table, so a test can confirm what a write
 * reached.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import wfr.sys.WFRFormData;

/**
 * Paging, insert / update through the cached result set and the metadata XML cache, on the local
 * MariaDB (started by .ci/mariadb.sh) over a table wfr_test_t with rows ID 1..5, NAME n1..n5.
 */
public class WFRResultSetTest {

	/**
	 * Table name used in every statement, so all tests work on the same rebuilt table.
	 */
	private static final String T = "wfr_test_t";
	private DBConnection con;

	/** The local MariaDB's database and user, as .ci/mariadb.sh sets them up. */
	public static DBConnection.DBConnectionProperties localDatabase() {
		DBConnection.DBConnectionProperties p = new DBConnection.DBConnectionProperties();
		p.drivername = DBConnection.MYSQL;
		p.className = "com.mysql.jdbc.Driver";
		p.url = "jdbc:mysql://localhost:3306/dortetor1?useSSL=false";
		p.user = "dortetor";
		p.password = "dortetor";
		return p;
	}

	@Before
	public void connect() throws Exception {
		con = new DBConnection(localDatabase());
		// Dropping the table first means each test starts on a fresh auto-increment counter, so
		// the next generated key after the five setup rows is 6.
		con.executeQuery("DROP TABLE IF EXISTS " + T);
		con.executeQuery("CREATE TABLE " + T + " (ID INT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(20))");
		for (int i = 1; i <= 5; i++)
			con.execInsertStatement("INSERT INTO " + T + " (NAME) VALUES (?)", T, "ID", Arrays.<Object>asList("n" + i), null);
		// Commits the five inserts so they persist before any test reads the table.
		con.commit();
	}

	@After
	public void close() throws Exception {
		con.closeConnection();
	}

	private CachedResultSet open(int pageSize) throws Exception {
		// The arguments are the SQL, an empty parameter list, the connection, the page size and
		// two -1 values passed as given; rs.open() then reads the first page only.
		CachedResultSet rs = new CachedResultSet("SELECT ID, NAME FROM " + T + " ORDER BY ID", new ArrayList<Object>(), con, pageSize, -1, -1);
		rs.open();
		return rs;
	}

	private String nameInTable(int id) throws Exception {
		ResultSet rs = con.getResultSet("SELECT NAME FROM " + T + " WHERE ID = ?", Arrays.<Object>asList(id));
		try {
			// Gives null when no row has that ID; the finally block closes the result set whether
			// or not a row was found.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DBConnection.close(rs);
		}
	}

	@Test
	public void pagesAreReadOnDemandAndRowsAreNumberedAcrossPages() throws Exception {
		CachedResultSet rs = open(2);
		// With a page size of 2, opening reads only page 0; stepping through all five rows then
		// loads pages for rows 1-2, 3-4 and 5, so the cache ends with 3 pages.
		assertEquals(1, rs.cache.size());
		for (int i = 1; i <= 5; i++) {
			assertTrue(rs.next());
			// getRow keeps counting across page borders, from 1 to 5, rather than restarting at
			// each page.
			assertEquals(i, rs.getRow());
			assertEquals("n" + i, rs.getString("NAME"));
		}
		assertFalse(rs.next());
		assertEquals(3, rs.cache.size());
		// Row 2 is the second row of page 0, because pages are numbered from zero and hold two
		// rows each.
		assertTrue(rs.absolute(2));
		assertEquals(0, rs.page());
		// A negative position counts from the end, so -1 is n5; previous() then walks back across
		// the border between pages 2 and 1 to n4 and n3.
		assertTrue(rs.absolute(-1));
		assertEquals("n5", rs.getString("NAME"));
		assertTrue(rs.previous());
		assertEquals("n4", rs.getString("NAME"));
		assertTrue(rs.previous());
		assertEquals("n3", rs.getString("NAME"));
	}

	/** The row of a cached insert is skipped on the pages read later; the rows after it are not lost. */
	@Test
	public void theIgnoredInsertedRowIsSkippedAndTheLaterRowsAndPagesAreRead() throws Exception {
		// Pages of two IDs with the cursor opened on each new page: the inner loop reads one page
		// with next() and nextPage() moves on until it returns false.
		PagedResultSet rs = new PagedResultSet("SELECT ID FROM " + T + " ORDER BY ID", new ArrayList<Object>(), con, 2, -1, -1);
		rs.setOpenCursorOnNewPage(true);
		// The key ID given as the string "2" marks a row to skip, so page 0 yields only ID 1, and
		// IDs 3, 4 and 5 still follow on the later pages.
		rs.ignoreInserted(Collections.<String, Object>singletonMap("ID", "2"));
		rs.open();
		List<Integer> ids = new ArrayList<Integer>();
		do {
			while (rs.next())
				ids.add(rs.getInt("ID"));
		} while (rs.nextPage());
		assertEquals(Arrays.asList(1, 3, 4, 5), ids);
	}

	@Test
	public void anUpdatedRowKeepsItsOldValuesUntilUpdateRow() throws Exception {
		CachedResultSet rs = open(2);
		rs.absolute(3);
		// updateObject only stages the value: NAME is marked changed while ID is not, and
		// getOldObject still returns the value read from the table until updateRow applies the
		// change.
		rs.updateObject("NAME", "x");
		assertTrue(rs.changed("NAME"));
		assertTrue(rs.changed());
		assertFalse(rs.changed("ID"));
		assertEquals("n3", rs.getOldObject("NAME"));
		rs.updateRow();
		assertEquals("x", rs.getString("NAME"));
		assertFalse(rs.changed());
	}

	/** As WFRData posts an insert: the row is written, the generated key goes into the data and the row. */
	@Test
	public void anInsertReachesTheTableAndACachedOneBecomesTheRowAfterTheCurrentPage() throws Exception {
		CachedResultSet rs = open(2);
		rs.next();
		// The insert row is prepared with the cursor on row 1 of page 0, and setNullAutoincValues
		// is called before any value is set.
		rs.moveToInsertRow();
		rs.setNullAutoincValues();
		rs.updateObject("NAME", "new");
		WFRFormData data = new WFRFormData(rs, null, null, null, null);
		data.add("NAME", "new", null);
		// cacheInsert places the new row in the cached set right after the current page: with the
		// cursor on page 0, the row becomes row 3 on page 1.
		assertTrue(rs.cacheInsert(data));
		assertTrue(rs.isCached());
		assertEquals(1, rs.page());
		assertEquals(3, rs.getRow());
		// Uses the same insert call as connect(), which returns the generated key; after the five
		// setup rows that key is 6.
		Object id = con.execInsertStatement("INSERT INTO " + T + " (NAME) VALUES (?)", T, "ID", data, null);
		rs.updateObject("ID", id);
		assertEquals(6, rs.getInt("ID"));
		assertEquals("new", nameInTable(6));
		// The row that was third before the insert now follows the cached row.
		assertTrue(rs.next());
		assertEquals("n3", rs.getString("NAME"));
		rs.previous();
		// Deleting the cached row takes it out of the set, so isCached turns false.
		rs.deleteRow();
		assertFalse(rs.isCached());
	}

	@Test
	public void anUpdatePassesOnlyTheChangedValuesAndTheKeyAsParameters() throws Exception {
		CachedResultSet rs = open(2);
		rs.next();
		WFRFormData data = new WFRFormData(rs, null, null, null, null);
		// ID and NAME are added with true and ID_PK with false; getValues holds only the new NAME,
		// then the key value, matching the SET and WHERE placeholders of the UPDATE.
		data.add("ID", 1, null, true);
		data.add("NAME", "other", null, true);
		data.add("ID_PK", 1, null, false);
		assertEquals(Arrays.<Object>asList("other", 1), data.getValues());
		PreparedStatement ps = con.getConnection().prepareStatement("UPDATE " + T + " SET NAME = ? WHERE ID = ?");
		data.setParams(ps, null);
		con.execStatement(ps);
		DBConnection.close(ps);
		// Copies the posted values into the current cached row, so the set shows the new NAME
		// without reading the table again.
		data.updateResultSet();
		assertEquals("other", rs.getString("NAME"));
		assertEquals("other", nameInTable(1));
	}

	@Test
	public void metadataCacheFileGivesBackTheColumns() throws Exception {
		File dir = Files.createTempDirectory("meta").toFile();
		// Points the metadata cache at a temp folder; the query's column layout is saved to m.xml
		// and read back through XMLResultSet.
		con.setMetadataCacheFolder(dir.getPath());
		File file = new File(dir, "m.xml");
		ResultSet rs = con.getResultSet("SELECT ID, NAME FROM " + T);
		con.saveResultSetForMetadata(rs, file);
		DBConnection.close(rs);
		ResultSetMetaData md = new XMLResultSet(file).getMetaData();
		assertEquals(2, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2));
		// Column types are kept as well as names: the INT key comes back as Types.INTEGER.
		assertEquals(Types.INTEGER, md.getColumnType(1));
	}

	@Test
	public void aMaxIdThatCannotBeReadGivesNoId() throws Exception {
		// @MAX over keys 1 to 5 gives 6; for a table that does not exist, getGenID returns an
		// empty string rather than throwing.
		assertEquals(6, con.getGenID("@MAX", "ID", T));
		assertEquals("", con.getGenID("@MAX", "ID", T + "_missing"));
	}
}
