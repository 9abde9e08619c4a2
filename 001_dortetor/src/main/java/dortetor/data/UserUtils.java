/*
 * Stores the logged-in user's name and id as HTTP session attributes. Lists user names from
 * app_user_central over the connection cached in that session.
 */
package dortetor.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.servlet.http.HttpSession;

public class UserUtils {

    public static String getCurrentUser(HttpSession aSession) {
        return (String) aSession.getAttribute("CURRENT_USER");
    }

    public static void setCurrentUser(HttpSession aSession, String aUserName) {
        aSession.setAttribute("CURRENT_USER", aUserName);
    }

    /**
     * Unboxes the stored Integer, so calling this before setCurrentUserID throws
     * NullPointerException.
     */
    public static int getCurrentUserID(HttpSession aSession) {
        return (Integer) aSession.getAttribute("CURRENT_USER_ID");
    }

    public static void setCurrentUserID(HttpSession aSession, int aUserID) {
        aSession.setAttribute("CURRENT_USER_ID", aUserID);
    }

    /**
     * Returns names of users that have a group and a positive id, in id order. The list is empty
     * when no connection is available or the query fails. The statement and result set are closed
     * here, while the session connection stays open for later requests.
     */
    public static ArrayList<String> getUserList(HttpSession aSession) {

        ArrayList<String> aList = new ArrayList<String>();

        try {
            Connection aConn = DatabaseConnector.getSessionConnection(aSession);

            if (aConn != null) {
                try (Statement aStmt = aConn.createStatement();
                        ResultSet rs = aStmt.executeQuery(
                        "select name from app_user_central where (group_id is not null) and (id > 0) order by id;")) {
                    while (rs.next())
                        aList.add(rs.getString("name"));
                }
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }

        return aList;
    }

}
