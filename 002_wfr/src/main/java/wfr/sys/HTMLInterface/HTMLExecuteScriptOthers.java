/*
 * Uses the inherited script runner unchanged, with the given separator as its split pattern.
 */
package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;

public class HTMLExecuteScriptOthers extends HTMLExecuteScript {
	public HTMLExecuteScriptOthers(DBConnection con, String local, String separador) {
		super(con, local);
		this.separador = separador;
	}
}
