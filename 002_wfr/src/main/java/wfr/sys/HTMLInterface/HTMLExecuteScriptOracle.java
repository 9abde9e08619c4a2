/*
 * Splits the script on the given separator, a regular expression, and turns every line break into
 * "\n". Each non-blank chunk then runs through `executeSqlChunk` and is echoed word by word into
 * the result. The first exception is logged and appended, and it ends the run with success false.
 */
package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;
import wfr.util.Logger;

public class HTMLExecuteScriptOracle extends HTMLExecuteScript {
	private static Logger logger = Logger.getLogger(HTMLExecuteScriptOracle.class);
	
	public HTMLExecuteScriptOracle(DBConnection con, String local, String separador) {
		super(con, local);
		this.separador = separador;
	}

	@Override
	public HTMLExecuteScriptResult executeScript(String local) {
		HTMLExecuteScriptResult result = new HTMLExecuteScriptResult();
		
		try {
			String[] queries = local.split(this.separador);

			for (int i = 0; i < queries.length; i++) {
				if (queries[i].trim().length() > 0) {
					// The words are taken before line breaks are normalized, so the echo keeps the
					// original breaks.
					String[] lines = queries[i].split(" ");

					// Every line break becomes "\n", so words on two lines stay apart and a line
					// comment ends at its line.
					queries[i] = queries[i].replaceAll("\r\n", "\n");
					queries[i] = queries[i].replaceAll("\r", "\n");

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
	
}
