/*
 * Converts named SQL parameters to positional ones once, at construction, and keeps for each name
 * the positions it took. Every setter then writes its value to all of those positions on one
 * PreparedStatement. The caller runs executeQuery or executeUpdate after setting values and must
 * call close to release the statement.
 */
package dortetor.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * PreparedStatement over SQL with :NAME parameters. Names are case-sensitive; a name may occur
 * several times and each setter sets every occurrence. Text inside '…', "…" or `…` is left as it is.
 */
public class NamedParameterStatement {

	private final PreparedStatement statement;
	private final HashMap<String, ArrayList<Integer>> indexes = new HashMap<String, ArrayList<Integer>>();

	/**
	 * Scans the SQL once: e.g. "a = :ID or b = :ID and c = ':X'" becomes "a = ? or b = ? and c =
	 * ':X'", with ID at positions 1 and 2.
	 */
	public NamedParameterStatement(Connection aConn, String aSql) throws SQLException {
		StringBuilder sb = new StringBuilder(aSql.length());
		char aQuote = 0;
		int aIndex = 0;
		for (int i = 0; i < aSql.length(); i++) {
			char c = aSql.charAt(i);
			if (aQuote != 0) {
				// A backslash inside quotes copies the next character as well, so an escaped quote
				// does not end the quoted text.
				if (c == '\\' && i + 1 < aSql.length()) {
					sb.append(c);
					c = aSql.charAt(++i);
				} else if (c == aQuote) {
					aQuote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				aQuote = c;
			} else if (c == ':' && i + 1 < aSql.length() && Character.isJavaIdentifierStart(aSql.charAt(i + 1))) {
				int j = i + 1;
				while (j < aSql.length() && Character.isJavaIdentifierPart(aSql.charAt(j))) j++;
				String aName = aSql.substring(i + 1, j);
				if (!indexes.containsKey(aName)) indexes.put(aName, new ArrayList<Integer>());
				indexes.get(aName).add(++aIndex);
				// Jumps to the last name character, since the loop's i++ then moves past it.
				i = j - 1;
				c = '?';
			}
			sb.append(c);
		}
		statement = aConn.prepareStatement(sb.toString());
	}

	private ArrayList<Integer> getIndexes(String aName) throws SQLException {
		ArrayList<Integer> aRes = indexes.get(aName);
		// A name that never occurred in the SQL throws instead of being ignored.
		if (aRes == null) throw new SQLException("Unknown parameter :" + aName);
		return aRes;
	}

	public void setInt(String aName, int aValue) throws SQLException {
		for (int i : getIndexes(aName)) statement.setInt(i, aValue);
	}

	public void setString(String aName, String aValue) throws SQLException {
		for (int i : getIndexes(aName)) statement.setString(i, aValue);
	}

	public void setFloat(String aName, float aValue) throws SQLException {
		for (int i : getIndexes(aName)) statement.setFloat(i, aValue);
	}

	public void setNull(String aName, int aSqlType) throws SQLException {
		for (int i : getIndexes(aName)) statement.setNull(i, aSqlType);
	}

	public void setTimestamp(String aName, Timestamp aValue) throws SQLException {
		for (int i : getIndexes(aName)) statement.setTimestamp(i, aValue);
	}

	public ResultSet executeQuery() throws SQLException {
		return statement.executeQuery();
	}

	public int executeUpdate() throws SQLException {
		return statement.executeUpdate();
	}

	public void close() throws SQLException {
		statement.close();
	}
}
