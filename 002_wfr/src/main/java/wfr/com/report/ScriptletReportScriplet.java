/*
 * Lets JasperReports expressions run an SQL query on the report's REPORT_CONNECTION and read a
 * field from the first row, as text or as a stream that can be read again. It also formats
 * strings, numbers, dates and times with Borland VariantFormatStr masks under the pt-BR locale.
 * Only one result set is kept open at a time: asking for a different SQL closes the statement of
 * the previous one, while repeated calls with the same SQL reuse the row already positioned.
 * Binary fields are copied into memory once per SQL and field.
 */
package wfr.com.report;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

public class ScriptletReportScriplet extends JRDefaultScriptlet {

	/**
	 * These maps are keyed by SQL text and belong to this instance, so their entries last for one fill.
	 */
	private final Map<String, InputStream> streamMap = new HashMap<String, InputStream>();
	private final Map<String, ResultSet> resultSetMap = new HashMap<String, ResultSet>();

	/**
	 * Closing each statement also closes its result set; the map is then emptied so no closed set
	 * is reused.
	 */
	private void closeResultSets() throws SQLException {
		for (ResultSet old : resultSetMap.values())
			old.getStatement().close();
		resultSetMap.clear();
	}

	/**
	 * For SQL not yet cached, earlier result sets are closed first, then the query runs
	 * forward-only and read-only and the cursor moves to the first row. The return value of next()
	 * is ignored, so an empty result leaves no current row and later column reads reach the driver
	 * without one. SQLExceptions are rewrapped with their message only.
	 */
	private ResultSet getResultSet(String sql) throws JRScriptletException {
		try {
			ResultSet rs = resultSetMap.get(sql);
			if (rs == null) {
				closeResultSets();
				rs = ((Connection) this.getParameterValue("REPORT_CONNECTION"))
						.createStatement(ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
				rs.next();
				resultSetMap.put(sql, rs);
			}
			return rs;
		} catch (SQLException e) {
			throw new JRScriptletException(e.getMessage());
		}
	}

	/**
	 * The cache key is sql.hashCode() joined with field: a hash of 42 and field "foto" give
	 * "42foto". The column is copied byte by byte into memory on the first call; later calls reset
	 * the cached stream to its start instead of querying again. A null column returns null and is
	 * not cached, so it is queried again next time.
	 */
	public InputStream getBinaryStream(String sql, String field)
			throws JRScriptletException {
		try {
			InputStream inputStream;
			inputStream = streamMap.get(sql.hashCode() + field);
			if (inputStream == null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				InputStream infox = getResultSet(sql).getBinaryStream(field);
				if (infox == null)
					return null;
				int i = infox.read();
				while (i != -1) {
					stream.write(i);
					i = infox.read();
				}
				inputStream = new ByteArrayInputStream(stream.toByteArray());
				streamMap.put(sql.hashCode() + field, inputStream);
				// The mark is set at position 0, so the reset on a later call replays the whole
				// content however much the report read.
				inputStream.mark(inputStream.available());
			} else
				inputStream.reset();
			return inputStream;
		} catch (SQLException ex) {
			throw new JRScriptletException(ex.getMessage());
		} catch (IOException ex) {
			throw new JRScriptletException(ex.getMessage());
		}
	}

	/**
	 * Performs the same caching as getResultSet, written inline, and returns the column text from
	 * the first row.
	 */
	public String getString(String sql, String field)
			throws JRScriptletException {
		try {
			ResultSet rs = resultSetMap.get(sql);
			if (rs == null) {
				closeResultSets();
				rs = ((Connection) this.getParameterValue("REPORT_CONNECTION"))
						.createStatement(ResultSet.TYPE_FORWARD_ONLY,
								ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
				rs.next();
				resultSetMap.put(sql, rs);
			}
			return rs.getString(field);
		} catch (SQLException e) {
			throw new JRScriptletException(e.getMessage());
		}
	}

	/**
	 * An empty mask returns the Variant's own toString; otherwise the mask and type code go to
	 * VariantFormatStr with the pt-BR locale. A null result from either path becomes "".
	 */
	private String getMasked(Variant v, String sW, int tipo) {
		String result = v.toString();
		if (sW.length() > 0) {
			VariantFormatStr fStr = new VariantFormatStr(sW, tipo, new Locale(
					"pt", "BR"));
			result = fStr.format(v);
		}
		if (result == null)
			result = "";
		return result;
	}

	public String getStringMasked(String o, String sW) {
		Variant v = new Variant();
		v.setString(o);
		return this.getMasked(v, sW, 16);
	}

	public String getTimestampMasked(Timestamp t, String sW) {
		// in the mask "m" stands for months and "n" for minutes
		String mask = sW.replaceAll("m", "M").replaceAll("n", "m");
		Variant v = new Variant();
		v.setTimestamp(t);
		return this.getMasked(v, mask, 15);
	}

	public String getIntegerMasked(Integer i, String sW) {
		Variant v = new Variant();
		v.setInt(i);
		return this.getMasked(v, sW, 4);
	}

	public String getDoubleMasked(Double d, String sW) {
		Variant v = new Variant();
		v.setDouble(d);
		return this.getMasked(v, sW, 7);
	}

	public String getDoubleMasked(BigDecimal d, String sW) {
		Variant v = new Variant();
		v.setBigDecimal(d);
		return this.getMasked(v, sW, 10);
	}

	/**
	 * Applies the same letter mapping as getTimestampMasked, then strips any midnight time text in
	 * the three shown forms and trims, so a date with a zero time keeps only its date part.
	 */
	public String getDateMasked(Date d, String sW) {
		String mask = sW.replaceAll("m", "M").replaceAll("n", "m");
		Variant v = new Variant();
		v.setDate(d);
		return this.getMasked(v, mask, 13).replace(" 00:00:00.0", "")
				.replace(" 00:00:00", "").replace(" 00:00", "").trim();
	}

	public String getTimeMasked(Time d, String sW) {
		String mask = sW.replaceAll("m", "M").replaceAll("n", "m");
		Variant v = new Variant();
		v.setTime(d);
		return this.getMasked(v, mask, 14);
	}
	
	/**
	 * Prints sample formattings of a zip-style string, a double and the epoch date to standard
	 * output.
	 */
	public static void main(String[] args) {
		ScriptletReportScriplet scriptlet = new ScriptletReportScriplet();
		String masked = scriptlet.getStringMasked("00000000", "00000-000;0");
		System.out.println(masked);
		Double d = 157777454.454;
		masked = scriptlet.getDoubleMasked(d, "0,000.00;0");
		System.out.println(masked);
		masked = scriptlet.getDateMasked(new java.sql.Date(0), "00/00/0000");
		System.out.println(masked);
	}

}
