package dortetor.controller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import dortetor.businessobjects.Report;
import dortetor.data.DatabaseConnector;
import dortetor.myutils.DBUtils;

/**
 * Rows of a report parameter control, read with the SQL set here through the owner report's
 * connection.
 */
public class ControlDescriptorDataSource {

	private Report owner;
	private String sql = "";
	private ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();

	public ControlDescriptorDataSource(Report owner) {
		this.owner = owner;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	/**
	 * Reads the rows again. Without SQL, or when the query fails, there are no rows.
	 */
	public void refresh() {
		rows = new ArrayList<Map<String, String>>();
		if (sql.equals("")) return;
		ResultSet rs = DatabaseConnector.openSQL(sql, owner.getConnection());
		try {
			while (rs != null && rs.next()) {
				Map<String, String> aRow = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					aRow.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
				}
				rows.add(aRow);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			rows = new ArrayList<Map<String, String>>();
		} finally {
			DBUtils.closeResultSet(rs);
		}
	}

	/**
	 * One map per row of the last refresh, column label to value (null for SQL NULL); labels match
	 * case-insensitively, e.g. row.get(descriptor.getKeyName()).
	 */
	public ArrayList<Map<String, String>> getRows() {
		return rows;
	}
}
