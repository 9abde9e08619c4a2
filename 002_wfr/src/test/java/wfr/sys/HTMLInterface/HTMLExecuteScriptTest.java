/*
 * Checks how the script runners split SQL text into statements, overriding executeSqlChunk so each
 * statement is recorded trimmed instead of being sent to a database. It covers
 * HTMLExecuteScriptOthers and the Postgres, Oracle and Firebird runners. The cases are a comment
 * line between statements, a last statement without a semicolon, a grouped function body, and
 * comments at the end of a line.
 */
package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTMLExecuteScriptTest {

	@Test
	public void statementAfterACommentLineIsExecuted() throws Exception {
		final List<String> run = new ArrayList<String>();
		// No connection is passed, because the overridden executeSqlChunk never reaches a
		// database; ';' is the statement delimiter.
		HTMLExecuteScript script = new HTMLExecuteScriptOthers(null, "", ";") {
			@Override
			protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) {
				run.add(sql.trim());
			}
		};
		HTMLExecuteScriptResult result = script.executeScript("CREATE TABLE T (A INT);\r\n-- fill it\r\nINSERT INTO T VALUES (1);\r\n");
		assertTrue(result.successful());
		// The comment line does not reach either statement, and both recorded statements lose
		// their semicolons.
		assertEquals("[CREATE TABLE T (A INT), INSERT INTO T VALUES (1)]", run.toString());
	}

	/** A Postgres script runner that records each statement, trimmed, instead of running it. */
	private static HTMLExecuteScript postgreRecording(final List<String> run) throws Exception {
		return new HTMLExecuteScriptPostgre(null, "") {
			@Override
			protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) {
				run.add(sql.trim());
			}
		};
	}

	@Test
	public void postgreRunsALastStatementWithoutSemicolon() throws Exception {
		final List<String> run = new ArrayList<String>();
		HTMLExecuteScript script = postgreRecording(run);
		HTMLExecuteScriptResult result = script.executeScript("CREATE TABLE T (A INT);\nINSERT INTO T VALUES (1)");
		assertTrue(result.successful());
		// The Postgres runner keeps the semicolon on the statement it splits off, and text left
		// after the last semicolon is still run.
		assertEquals("[CREATE TABLE T (A INT);, INSERT INTO T VALUES (1)]", run.toString());
	}

	@Test
	public void postgreRunsAGroupedFunctionBodyAsOneStatement() throws Exception {
		final List<String> run = new ArrayList<String>();
		HTMLExecuteScript script = postgreRecording(run);
		// Lines marked --END GROUP enclose a block sent as one chunk, so the semicolons inside the
		// function body do not split it; SELECT F(); follows as the second chunk.
		HTMLExecuteScriptResult result = script.executeScript("--END GROUP\nCREATE FUNCTION F() RETURNS INT AS $$\nBEGIN\nRETURN 1;\nEND;\n$$ LANGUAGE plpgsql;\n--END GROUP\nSELECT F();");
		assertTrue(result.successful());
		assertEquals(2, run.size());
		assertTrue(run.get(0), run.get(0).contains("RETURN 1;") && run.get(0).contains("$$ LANGUAGE plpgsql;"));
		assertEquals("SELECT F();", run.get(1));
	}

	@Test
	public void oracleAndFirebirdEndALineCommentAtItsLine() throws Exception {
		final List<String> run = new ArrayList<String>();
		HTMLExecuteScript oracle = new HTMLExecuteScriptOracle(null, "", ";") {
			@Override
			protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) {
				run.add(sql.trim());
			}
		};
		HTMLExecuteScript firebird = new HTMLExecuteScriptFireBird(null, "") {
			@Override
			protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) {
				run.add(sql.trim());
			}
		};
		// Both runners keep the line comment in the statement but end it at the line break, so
		// WHERE ID = 1 stays part of the statement; each \r\n is recorded as \n.
		assertTrue(oracle.executeScript("UPDATE T SET A = 0 -- reset\r\nWHERE ID = 1;\r\n").successful());
		assertTrue(firebird.executeScript("UPDATE T SET A = 0 -- reset\r\nWHERE ID = 1;\r\n").successful());
		assertEquals("[UPDATE T SET A = 0 -- reset\nWHERE ID = 1, UPDATE T SET A = 0 -- reset\nWHERE ID = 1]", run.toString());
	}

	@Test
	public void postgreKeepsTheCodeBeforeALineComment() throws Exception {
		final List<String> run = new ArrayList<String>();
		HTMLExecuteScript script = new HTMLExecuteScriptPostgre(null, "") {
			@Override
			protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) {
				// Runs of whitespace are collapsed to one space so the comparison ignores the line
				// breaks.
				run.add(sql.trim().replaceAll("\\s+", " "));
			}
		};
		assertTrue(script.executeScript("-- one row\nUPDATE T SET A = 0\nWHERE ID = 1 -- the first\n;").successful());
		// The leading comment line and the trailing comment are removed, while the code before the
		// trailing comment stays, followed by the ';' from the next line.
		assertEquals("[UPDATE T SET A = 0 WHERE ID = 1 ;]", run.toString());
	}
}
