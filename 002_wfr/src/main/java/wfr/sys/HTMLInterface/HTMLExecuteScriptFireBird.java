/*
 * Runs a Firebird-style script whose statement terminator is changed by "SET TERM <new> <old>"
 * lines. When no such line exists, "SET TERM ; ^" is put in front. `setTerms` records each
 * terminator pair, and the script is split at every "SET TERM". Chunk i is cut into statements
 * with terminator i, or with the last recorded one once the list runs out. The private `separador`
 * field hides the inherited one.
 */
package wfr.sys.HTMLInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wfr.database.DBConnection;
import wfr.util.Logger;

public class HTMLExecuteScriptFireBird extends HTMLExecuteScript {
	private static Logger logger = Logger.getLogger(HTMLExecuteScriptFireBird.class);

	class Term {
		public String antigo;
		public String novo;
	}

	private List<Term> listaTerminadores = new ArrayList<>();

	private String separador;

	public HTMLExecuteScriptFireBird(DBConnection con, String local) {
		super(con, local);
	}

	@Override
	public HTMLExecuteScriptResult executeScript(String local) {
		HTMLExecuteScriptResult result = new HTMLExecuteScriptResult();

		try {
			String termoPadrao = "SET TERM ; ^ \n";

			// The default header makes sure setTerms finds at least one pair, so the get(0) call
			// below has an element.
			if (!Pattern.compile("SET TERM", Pattern.CASE_INSENSITIVE).matcher(local).find()) {
				local = termoPadrao + local;
			}

			setTerms(local);

			String[] queries = new String[] { "" };

			queries = local.split("(?i)SET TERM");

			Term t = listaTerminadores.get(0);

			for (int i = 0; i < queries.length; i++) {

				if (listaTerminadores.size() > i) {
					t = listaTerminadores.get(i);
				}

				// For "SET TERM ; ^", novo is ";" and antigo is "^", so the separator becomes "^".
				separador = t.novo.equals(";") ? t.antigo : t.novo;

				String[] sql = null;

				if (queries[i].indexOf(separador) != -1) {
					// The chunk is cut on the separator only when it appears before the first ";";
					// the backslash escapes the one-character separator for the regular
					// expression.
					sql = (queries[i].split(";")[0].indexOf(separador)) != -1 ? queries[i].split("\\" + separador) : queries[i].split(";");
				} else {
					sql = queries[i].split(";");
				}

				for (int j = 0; j < sql.length; j++) {
					// The lines are captured before each line break becomes "\n", so the output
					// keeps the original layout. The breaks stay, so a line comment ends at its line.
					String[] lines = sql[j].split("\r\n");

					sql[j] = sql[j].replaceAll("\r\n", "\n");
					sql[j] = sql[j].replaceAll("\r", "\n");

					if (sql[j].indexOf(separador) != -1) {
						String semTerminador = sql[j].replace(separador, " ");

						// The first piece of a chunk, which holds the rest of the SET TERM header,
						// is only stripped and never executed.
						if (j == 0) {
							semTerminador = semTerminador.indexOf(";") != -1 ? semTerminador.replace(";", " ") : semTerminador;
							sql[j] = semTerminador;
						} else {
							String semTerminadorLinha = sql[j].indexOf(separador) != -1 ? sql[j].replace(separador, " ") : semTerminador;
							sql[j] = semTerminadorLinha;

							if (!sql[j].trim().equals("")) {
								executeSqlChunk(sql[j], result);
							}
						}

					} else if (i == (queries.length) || j < sql.length) {
						if (!sql[j].equals(" ")) {
							if (sql[j].split(";")[0].equals(" ")) {
								for (int k = 0; k < 50; k++) {
									if (!String.valueOf(sql[j].charAt(k)).equals(" ")) {
										sql[j] = sql[j].substring(k + 1);
										k = 50;
									}
								}
							}

							if (!sql[j].trim().equals("")) {
								executeSqlChunk(sql[j], result);
							}
						}
					}

					// Every piece is echoed line by line, whether it was executed or not.
					for (int l = 0; l < lines.length; l++) {
						result.appendOutput(lines[l]);
						result.appendOutput(System.lineSeparator());
					}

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

	private void setTerms(String script) {
		// Flag 2 is Pattern.CASE_INSENSITIVE. Group 1 is the single character after "SET TERM",
		// and group 2 is the trimmed rest of that line.
		Matcher matcher = Pattern.compile(".*SET TERM (.{1}) (.+)(\\s+|\\n+)?.*", 2).matcher(script);

		// groupCount is the number of capturing groups (three), so at most three SET TERM matches
		// are recorded.
		int j = matcher.groupCount();

		for (int i = 0; i < j; i++) {
			if (matcher.find()) {
				Term term = new Term();
				term.antigo = matcher.group(2).trim();
				term.novo = matcher.group(1).trim();

				listaTerminadores.add(term);
			}

		}

	}

}
