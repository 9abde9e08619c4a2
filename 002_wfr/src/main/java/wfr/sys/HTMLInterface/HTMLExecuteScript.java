/*
 * Runs an SQL script, read from the file at `local` or passed as text. The text is split on
 * `separador`, a regular expression because String.split is used. Each non-blank chunk loses its
 * "--" comment lines, runs through `executeSqlChunk`, and is echoed into the result. A SELECT adds
 * a result set; other statements just execute, and every chunk is committed straight away. The
 * first exception stops the run, is logged and appended to the output, and leaves success false,
 * while earlier chunks stay committed.
 */
package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;
import wfr.util.Functions;
import wfr.util.Logger;

public abstract class HTMLExecuteScript {
	private static Logger logger = Logger.getLogger(HTMLExecuteScript.class);
	protected DBConnection con;
	protected String local = "";
	protected String separador = "";

	public HTMLExecuteScript() {
	}

	public HTMLExecuteScript(DBConnection con, String local) {
		this.con = con;
		this.local = local;
	}

	public HTMLExecuteScriptResult executeScript() throws Exception {
		// The file bytes are decoded with the platform default charset.
		String content = new String(Functions.getBytesFromFile(local));
		return executeScript(content);
	}

	public HTMLExecuteScriptResult executeScript(String content) throws Exception {
		HTMLExecuteScriptResult result = new HTMLExecuteScriptResult();
		try {
			String[] queries = content.split(this.separador);

			for (int i = 0; i < queries.length; i++) {
				if (queries[i].trim().length() > 0) {
					// The words are taken before comment removal, so the output echoes the chunk
					// as written, comments included.
					String[] lines = queries[i].split(" ");

					// Each CRLF followed by "--" is dropped together with the rest of that line,
					// up to the next CRLF or the end of the chunk.
					while (queries[i].indexOf("\r\n--") >= 0) {
						// For "a\r\n-- x\r\nb", start is 1 and end is 7, which leaves "a \r\nb".
						int start = queries[i].indexOf("\r\n--");
						int end = queries[i].indexOf("\r\n", start + 2);
						if (end < 0) {
							end = queries[i].length();
						}
						queries[i] = queries[i].substring(0, start) + " " + queries[i].substring(end);
					}

					executeSqlChunk(queries[i], result);

					for (int j = 0; j < lines.length; j++) {
						result.appendOutput(" " + lines[j]);
					}

					result.appendOutput(System.lineSeparator());
				}
			}

			result.setSuccess(true);
		} catch (Exception e) {
			logger.error("SYSTEM", "GER", e);
			result.appendOutput(e.toString());
			result.appendOutput(System.lineSeparator());

			result.setSuccess(false);
		}

		return result;
	}
	protected void executeSqlChunk(String sql, HTMLExecuteScriptResult result) throws Exception {
		if (sql == null || sql.isEmpty()) {
			return;
		}

		String command = sql.trim();
		// The check is case-insensitive on the trimmed text, but the untrimmed text is what runs.
		if (command.toUpperCase().startsWith("SELECT")) {
			result.addResultSet(this.con.execQueryStatement(this.con.getPreparedStatement(sql)), command);
		} else {
			this.con.executeQuery(sql);
		}

		// Committing each chunk on its own means a later failure cannot undo the earlier chunks.
		this.con.commit();
	}

}
