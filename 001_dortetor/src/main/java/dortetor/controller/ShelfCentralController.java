/*
 * Looks up a shelf's name by id, limited to rows with pharm_id 0, via
 * DatabaseConnector.getSQLValue.
 */
package dortetor.controller;

import java.sql.Connection;

import dortetor.data.DatabaseConnector;

public class ShelfCentralController {

    public static String getShelfName (int aShelfID, Connection aConn){
        return DatabaseConnector.getSQLValue (String.format("select name from shelf where (id = %1$d) and (pharm_id = 0);", aShelfID), aConn);
    }

}
