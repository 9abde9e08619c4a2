package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;
import wfr.util.Logger;

/**
 * Builds a statement from consecutive lines until a line ends with ";" or contains "--END GROUP",
 * and then executes it. A line containing "--END GROUP" opens a group and the next such line
 * closes it, so the lines between them run as one statement even where they end with ";".
 */
public class HTMLExecuteScriptPostgre extends HTMLExecuteScript {
	private static Logger logger = Logger.getLogger(HTMLExecuteScriptPostgre.class);
	
	private String CurrentRow = "";

	public HTMLExecuteScriptPostgre(DBConnection con, String local) {
		super(con, local);
	}

	@Override
	public HTMLExecuteScriptResult executeScript(String content) {
		HTMLExecuteScriptResult result = new HTMLExecuteScriptResult();

		try {
			Boolean groupInit = false;
			String line = "";
			// Keep trailing empty lines so the row count matches getQuantidadeLinhas
			String[] rows = content.split("\n", -1);
			for (int i = 0; i < this.getQuantidadeLinhas(content); i++) {
				this.CurrentRow = rows[i].trim();

				if (!groupInit && this.CurrentRow.indexOf("--END GROUP") != -1) {
					groupInit = true;
				} else if (groupInit && this.CurrentRow.indexOf("--END GROUP") != -1) {
					groupInit = false;
				}

				// Outside a group, a line containing "--" is cut at the dashes; the code before
				// them is kept.
				if (this.CurrentRow.indexOf("--END GROUP") == -1 && !groupInit && this.CurrentRow.indexOf("--") != -1) {
					rows[i] = rows[i].substring(0, rows[i].indexOf("--"));
					this.CurrentRow = rows[i].trim();
				}

				if (!this.CurrentRow.endsWith(";") && this.CurrentRow.indexOf("--END GROUP") == -1|| groupInit) {
					line += System.lineSeparator() + rows[i];
				} else {
					line = line + rows[i] + System.lineSeparator();

					result.appendOutput(line);
					result.appendOutput(System.lineSeparator());

					// Blank statements are still echoed to the output but are not executed.
					if(!line.trim().isEmpty())
						executeSqlChunk(line, result);
					
					line = "";
				}
			}

			if (!line.trim().isEmpty()) {
				result.appendOutput(line);
				result.appendOutput(System.lineSeparator());
				executeSqlChunk(line, result);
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
	
	/**
	 * Counts "\n" characters plus one. "a\nb\n" gives 3, the same length as split("\n", -1).
	 */
	public int getQuantidadeLinhas(String conteudo) {
		int j = 1;
		
		for (int i = 0; i < conteudo.length(); i++) {
			if (conteudo.charAt(i) == '\n') {
				j++;
			}
		}
		
		return j;
	}

}
