/*
 * Checks that TableNameParser collects table names in the order they appear, from FROM lists,
 * joins, subqueries and the single table after INTO or UPDATE.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

public class TableNameParserTest {

	private static Object tables(String sql) {
		return new ArrayList<String>(new TableNameParser(sql).tables());
	}

	@Test
	public void findsTablesOfFromListsJoinsAndSubqueries() {
		// The FROM inside EXTRACT, the one in the line comment and the one in the string literal
		// must give no tables. Aliases are dropped, dbo.SALA keeps its prefix, and the lower-case
		// agenda of the subquery is not listed again after AGENDA.
		String sql = "SELECT a.ID, EXTRACT(YEAR FROM a.DT) -- FROM X\n"
				+ "FROM AGENDA a, dbo.SALA AS s INNER JOIN USUARIO u ON u.ID = a.US\n"
				+ "WHERE a.TXT <> 'from Y' AND a.ID IN (SELECT ID FROM agenda, FERIADO)";
		assertEquals(Arrays.asList("AGENDA", "dbo.SALA", "USUARIO", "FERIADO"), tables(sql));
	}

	@Test
	public void takesOneTableAfterIntoAndUpdate() {
		assertEquals(Arrays.asList("LOG"), tables("INSERT INTO LOG (A, B) VALUES (1, 2)"));
		assertEquals(Arrays.asList("T"), tables("UPDATE T SET A = 1, B = 2"));
	}
}
