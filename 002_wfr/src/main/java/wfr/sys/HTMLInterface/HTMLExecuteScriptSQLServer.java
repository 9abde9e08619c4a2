/*
 * SQL Server variant of HTMLExecuteScript that stores the given statement separator in the
 * inherited separador field.
 */
package wfr.sys.HTMLInterface;

import wfr.database.DBConnection;

public class HTMLExecuteScriptSQLServer extends HTMLExecuteScript {

    public HTMLExecuteScriptSQLServer(DBConnection connection, String script, String separador) {
        super(connection, script);
        this.separador = separador;
    }

}
