package com.sun.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * In-memory, scrollable and updatable result set of the project (not a JDK class). It wraps the
 * JDK's CachedRowSet and adds filling from lists. Subclasses may wrap another result set instead;
 * every ResultSet call is forwarded to the wrapped one.
 */
public class CachedRowSetImpl2 implements ResultSet {

	private final transient ResultSet crs;

	public CachedRowSetImpl2() throws SQLException {
		this(RowSetProvider.newFactory().createCachedRowSet());
	}

	protected CachedRowSetImpl2(ResultSet crs) {
		this.crs = crs;
	}

	public void populate(ResultSet data) throws SQLException {
		((CachedRowSet) crs).populate(data);
	}

	public int size() {
		return ((CachedRowSet) crs).size();
	}

	/**
	 * Two VARCHAR columns named keyField and listField; each row is a list (or array) [key, description].
	 */
	public void populate2(List<?> rows, String keyField, String listField) throws SQLException {
		populateList(Arrays.asList(keyField, listField), Arrays.asList(Types.VARCHAR, Types.VARCHAR), rows);
	}

	/**
	 * One column per name and type; each row is a list or an array of values by position. Missing
	 * values stay null. The cursor is left before the first row.
	 */
	public void populateList(List<String> names, List<Integer> types, List<?> rows) throws SQLException {
		CachedRowSet set = (CachedRowSet) crs;
		RowSetMetaDataImpl md = new RowSetMetaDataImpl();
		md.setColumnCount(names.size());
		for (int i = 1; i <= names.size(); i++) {
			md.setColumnName(i, names.get(i - 1));
			md.setColumnLabel(i, names.get(i - 1));
			md.setColumnType(i, types.get(i - 1));
			md.setColumnTypeName(i, JDBCType.valueOf(types.get(i - 1)).getName());
			md.setNullable(i, ResultSetMetaData.columnNullable);
		}
		set.setMetaData(md);
		for (Object row : rows) {
			List<?> values = row instanceof Object[] ? Arrays.asList((Object[]) row) : (List<?>) row;
			set.afterLast();
			set.moveToInsertRow();
			for (int i = 1; i <= names.size() && i <= values.size(); i++)
				set.updateObject(i, values.get(i - 1));
			set.insertRow();
			set.moveToCurrentRow();
		}
		set.beforeFirst();
	}

	public boolean absolute(int p0) throws SQLException { return crs.absolute(p0); }
	public void afterLast() throws SQLException { crs.afterLast(); }
	public void beforeFirst() throws SQLException { crs.beforeFirst(); }
	public void cancelRowUpdates() throws SQLException { crs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { crs.clearWarnings(); }
	public void close() throws SQLException { crs.close(); }
	public void deleteRow() throws SQLException { crs.deleteRow(); }
	public int findColumn(String p0) throws SQLException { return crs.findColumn(p0); }
	public boolean first() throws SQLException { return crs.first(); }
	public Array getArray(String p0) throws SQLException { return crs.getArray(p0); }
	public Array getArray(int p0) throws SQLException { return crs.getArray(p0); }
	public InputStream getAsciiStream(String p0) throws SQLException { return crs.getAsciiStream(p0); }
	public InputStream getAsciiStream(int p0) throws SQLException { return crs.getAsciiStream(p0); }
	public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { return crs.getBigDecimal(p0, p1); }
	public BigDecimal getBigDecimal(String p0) throws SQLException { return crs.getBigDecimal(p0); }
	public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { return crs.getBigDecimal(p0, p1); }
	public BigDecimal getBigDecimal(int p0) throws SQLException { return crs.getBigDecimal(p0); }
	public InputStream getBinaryStream(String p0) throws SQLException { return crs.getBinaryStream(p0); }
	public InputStream getBinaryStream(int p0) throws SQLException { return crs.getBinaryStream(p0); }
	public Blob getBlob(String p0) throws SQLException { return crs.getBlob(p0); }
	public Blob getBlob(int p0) throws SQLException { return crs.getBlob(p0); }
	public boolean getBoolean(String p0) throws SQLException { return crs.getBoolean(p0); }
	public boolean getBoolean(int p0) throws SQLException { return crs.getBoolean(p0); }
	public byte getByte(String p0) throws SQLException { return crs.getByte(p0); }
	public byte getByte(int p0) throws SQLException { return crs.getByte(p0); }
	public byte[] getBytes(String p0) throws SQLException { return crs.getBytes(p0); }
	public byte[] getBytes(int p0) throws SQLException { return crs.getBytes(p0); }
	public Reader getCharacterStream(String p0) throws SQLException { return crs.getCharacterStream(p0); }
	public Reader getCharacterStream(int p0) throws SQLException { return crs.getCharacterStream(p0); }
	public Clob getClob(String p0) throws SQLException { return crs.getClob(p0); }
	public Clob getClob(int p0) throws SQLException { return crs.getClob(p0); }
	public int getConcurrency() throws SQLException { return crs.getConcurrency(); }
	public String getCursorName() throws SQLException { return crs.getCursorName(); }
	public Date getDate(String p0, Calendar p1) throws SQLException { return crs.getDate(p0, p1); }
	public Date getDate(String p0) throws SQLException { return crs.getDate(p0); }
	public Date getDate(int p0, Calendar p1) throws SQLException { return crs.getDate(p0, p1); }
	public Date getDate(int p0) throws SQLException { return crs.getDate(p0); }
	public double getDouble(String p0) throws SQLException { return crs.getDouble(p0); }
	public double getDouble(int p0) throws SQLException { return crs.getDouble(p0); }
	public int getFetchDirection() throws SQLException { return crs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return crs.getFetchSize(); }
	public float getFloat(String p0) throws SQLException { return crs.getFloat(p0); }
	public float getFloat(int p0) throws SQLException { return crs.getFloat(p0); }
	public int getHoldability() throws SQLException { return crs.getHoldability(); }
	public int getInt(String p0) throws SQLException { return crs.getInt(p0); }
	public int getInt(int p0) throws SQLException { return crs.getInt(p0); }
	public long getLong(String p0) throws SQLException { return crs.getLong(p0); }
	public long getLong(int p0) throws SQLException { return crs.getLong(p0); }
	public ResultSetMetaData getMetaData() throws SQLException { return crs.getMetaData(); }
	public Reader getNCharacterStream(String p0) throws SQLException { return crs.getNCharacterStream(p0); }
	public Reader getNCharacterStream(int p0) throws SQLException { return crs.getNCharacterStream(p0); }
	public NClob getNClob(String p0) throws SQLException { return crs.getNClob(p0); }
	public NClob getNClob(int p0) throws SQLException { return crs.getNClob(p0); }
	public String getNString(String p0) throws SQLException { return crs.getNString(p0); }
	public String getNString(int p0) throws SQLException { return crs.getNString(p0); }
	public <T> T getObject(String p0, Class<T> p1) throws SQLException { return crs.getObject(p0, p1); }
	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { return crs.getObject(p0, p1); }
	public Object getObject(String p0) throws SQLException { return crs.getObject(p0); }
	public <T> T getObject(int p0, Class<T> p1) throws SQLException { return crs.getObject(p0, p1); }
	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { return crs.getObject(p0, p1); }
	public Object getObject(int p0) throws SQLException { return crs.getObject(p0); }
	public Ref getRef(String p0) throws SQLException { return crs.getRef(p0); }
	public Ref getRef(int p0) throws SQLException { return crs.getRef(p0); }
	public int getRow() throws SQLException { return crs.getRow(); }
	public RowId getRowId(String p0) throws SQLException { return crs.getRowId(p0); }
	public RowId getRowId(int p0) throws SQLException { return crs.getRowId(p0); }
	public SQLXML getSQLXML(String p0) throws SQLException { return crs.getSQLXML(p0); }
	public SQLXML getSQLXML(int p0) throws SQLException { return crs.getSQLXML(p0); }
	public short getShort(String p0) throws SQLException { return crs.getShort(p0); }
	public short getShort(int p0) throws SQLException { return crs.getShort(p0); }
	public Statement getStatement() throws SQLException { return crs.getStatement(); }
	public String getString(String p0) throws SQLException { return crs.getString(p0); }
	public String getString(int p0) throws SQLException { return crs.getString(p0); }
	public Time getTime(String p0, Calendar p1) throws SQLException { return crs.getTime(p0, p1); }
	public Time getTime(String p0) throws SQLException { return crs.getTime(p0); }
	public Time getTime(int p0, Calendar p1) throws SQLException { return crs.getTime(p0, p1); }
	public Time getTime(int p0) throws SQLException { return crs.getTime(p0); }
	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { return crs.getTimestamp(p0, p1); }
	public Timestamp getTimestamp(String p0) throws SQLException { return crs.getTimestamp(p0); }
	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { return crs.getTimestamp(p0, p1); }
	public Timestamp getTimestamp(int p0) throws SQLException { return crs.getTimestamp(p0); }
	public int getType() throws SQLException { return crs.getType(); }
	public URL getURL(String p0) throws SQLException { return crs.getURL(p0); }
	public URL getURL(int p0) throws SQLException { return crs.getURL(p0); }
	public InputStream getUnicodeStream(String p0) throws SQLException { return crs.getUnicodeStream(p0); }
	public InputStream getUnicodeStream(int p0) throws SQLException { return crs.getUnicodeStream(p0); }
	public SQLWarning getWarnings() throws SQLException { return crs.getWarnings(); }
	public void insertRow() throws SQLException { crs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return crs.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return crs.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return crs.isClosed(); }
	public boolean isFirst() throws SQLException { return crs.isFirst(); }
	public boolean isLast() throws SQLException { return crs.isLast(); }
	public boolean isWrapperFor(Class<?> p0) throws SQLException { return crs.isWrapperFor(p0); }
	public boolean last() throws SQLException { return crs.last(); }
	public void moveToCurrentRow() throws SQLException { crs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { crs.moveToInsertRow(); }
	public boolean next() throws SQLException { return crs.next(); }
	public boolean previous() throws SQLException { return crs.previous(); }
	public void refreshRow() throws SQLException { crs.refreshRow(); }
	public boolean relative(int p0) throws SQLException { return crs.relative(p0); }
	public boolean rowDeleted() throws SQLException { return crs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return crs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return crs.rowUpdated(); }
	public void setFetchDirection(int p0) throws SQLException { crs.setFetchDirection(p0); }
	public void setFetchSize(int p0) throws SQLException { crs.setFetchSize(p0); }
	public <T> T unwrap(Class<T> p0) throws SQLException { return crs.unwrap(p0); }
	public void updateArray(String p0, Array p1) throws SQLException { crs.updateArray(p0, p1); }
	public void updateArray(int p0, Array p1) throws SQLException { crs.updateArray(p0, p1); }
	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { crs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { crs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(String p0, InputStream p1) throws SQLException { crs.updateAsciiStream(p0, p1); }
	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { crs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { crs.updateAsciiStream(p0, p1, p2); }
	public void updateAsciiStream(int p0, InputStream p1) throws SQLException { crs.updateAsciiStream(p0, p1); }
	public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { crs.updateBigDecimal(p0, p1); }
	public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { crs.updateBigDecimal(p0, p1); }
	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { crs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { crs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(String p0, InputStream p1) throws SQLException { crs.updateBinaryStream(p0, p1); }
	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { crs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { crs.updateBinaryStream(p0, p1, p2); }
	public void updateBinaryStream(int p0, InputStream p1) throws SQLException { crs.updateBinaryStream(p0, p1); }
	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { crs.updateBlob(p0, p1, p2); }
	public void updateBlob(String p0, InputStream p1) throws SQLException { crs.updateBlob(p0, p1); }
	public void updateBlob(String p0, Blob p1) throws SQLException { crs.updateBlob(p0, p1); }
	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { crs.updateBlob(p0, p1, p2); }
	public void updateBlob(int p0, InputStream p1) throws SQLException { crs.updateBlob(p0, p1); }
	public void updateBlob(int p0, Blob p1) throws SQLException { crs.updateBlob(p0, p1); }
	public void updateBoolean(String p0, boolean p1) throws SQLException { crs.updateBoolean(p0, p1); }
	public void updateBoolean(int p0, boolean p1) throws SQLException { crs.updateBoolean(p0, p1); }
	public void updateByte(String p0, byte p1) throws SQLException { crs.updateByte(p0, p1); }
	public void updateByte(int p0, byte p1) throws SQLException { crs.updateByte(p0, p1); }
	public void updateBytes(String p0, byte[] p1) throws SQLException { crs.updateBytes(p0, p1); }
	public void updateBytes(int p0, byte[] p1) throws SQLException { crs.updateBytes(p0, p1); }
	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { crs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { crs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(String p0, Reader p1) throws SQLException { crs.updateCharacterStream(p0, p1); }
	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { crs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { crs.updateCharacterStream(p0, p1, p2); }
	public void updateCharacterStream(int p0, Reader p1) throws SQLException { crs.updateCharacterStream(p0, p1); }
	public void updateClob(String p0, Reader p1, long p2) throws SQLException { crs.updateClob(p0, p1, p2); }
	public void updateClob(String p0, Reader p1) throws SQLException { crs.updateClob(p0, p1); }
	public void updateClob(String p0, Clob p1) throws SQLException { crs.updateClob(p0, p1); }
	public void updateClob(int p0, Reader p1, long p2) throws SQLException { crs.updateClob(p0, p1, p2); }
	public void updateClob(int p0, Reader p1) throws SQLException { crs.updateClob(p0, p1); }
	public void updateClob(int p0, Clob p1) throws SQLException { crs.updateClob(p0, p1); }
	public void updateDate(String p0, Date p1) throws SQLException { crs.updateDate(p0, p1); }
	public void updateDate(int p0, Date p1) throws SQLException { crs.updateDate(p0, p1); }
	public void updateDouble(String p0, double p1) throws SQLException { crs.updateDouble(p0, p1); }
	public void updateDouble(int p0, double p1) throws SQLException { crs.updateDouble(p0, p1); }
	public void updateFloat(String p0, float p1) throws SQLException { crs.updateFloat(p0, p1); }
	public void updateFloat(int p0, float p1) throws SQLException { crs.updateFloat(p0, p1); }
	public void updateInt(String p0, int p1) throws SQLException { crs.updateInt(p0, p1); }
	public void updateInt(int p0, int p1) throws SQLException { crs.updateInt(p0, p1); }
	public void updateLong(String p0, long p1) throws SQLException { crs.updateLong(p0, p1); }
	public void updateLong(int p0, long p1) throws SQLException { crs.updateLong(p0, p1); }
	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { crs.updateNCharacterStream(p0, p1, p2); }
	public void updateNCharacterStream(String p0, Reader p1) throws SQLException { crs.updateNCharacterStream(p0, p1); }
	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { crs.updateNCharacterStream(p0, p1, p2); }
	public void updateNCharacterStream(int p0, Reader p1) throws SQLException { crs.updateNCharacterStream(p0, p1); }
	public void updateNClob(String p0, Reader p1, long p2) throws SQLException { crs.updateNClob(p0, p1, p2); }
	public void updateNClob(String p0, Reader p1) throws SQLException { crs.updateNClob(p0, p1); }
	public void updateNClob(String p0, NClob p1) throws SQLException { crs.updateNClob(p0, p1); }
	public void updateNClob(int p0, Reader p1, long p2) throws SQLException { crs.updateNClob(p0, p1, p2); }
	public void updateNClob(int p0, Reader p1) throws SQLException { crs.updateNClob(p0, p1); }
	public void updateNClob(int p0, NClob p1) throws SQLException { crs.updateNClob(p0, p1); }
	public void updateNString(String p0, String p1) throws SQLException { crs.updateNString(p0, p1); }
	public void updateNString(int p0, String p1) throws SQLException { crs.updateNString(p0, p1); }
	public void updateNull(String p0) throws SQLException { crs.updateNull(p0); }
	public void updateNull(int p0) throws SQLException { crs.updateNull(p0); }
	public void updateObject(String p0, Object p1, int p2) throws SQLException { crs.updateObject(p0, p1, p2); }
	public void updateObject(String p0, Object p1) throws SQLException { crs.updateObject(p0, p1); }
	public void updateObject(int p0, Object p1, int p2) throws SQLException { crs.updateObject(p0, p1, p2); }
	public void updateObject(int p0, Object p1) throws SQLException { crs.updateObject(p0, p1); }
	public void updateRef(String p0, Ref p1) throws SQLException { crs.updateRef(p0, p1); }
	public void updateRef(int p0, Ref p1) throws SQLException { crs.updateRef(p0, p1); }
	public void updateRow() throws SQLException { crs.updateRow(); }
	public void updateRowId(String p0, RowId p1) throws SQLException { crs.updateRowId(p0, p1); }
	public void updateRowId(int p0, RowId p1) throws SQLException { crs.updateRowId(p0, p1); }
	public void updateSQLXML(String p0, SQLXML p1) throws SQLException { crs.updateSQLXML(p0, p1); }
	public void updateSQLXML(int p0, SQLXML p1) throws SQLException { crs.updateSQLXML(p0, p1); }
	public void updateShort(String p0, short p1) throws SQLException { crs.updateShort(p0, p1); }
	public void updateShort(int p0, short p1) throws SQLException { crs.updateShort(p0, p1); }
	public void updateString(String p0, String p1) throws SQLException { crs.updateString(p0, p1); }
	public void updateString(int p0, String p1) throws SQLException { crs.updateString(p0, p1); }
	public void updateTime(String p0, Time p1) throws SQLException { crs.updateTime(p0, p1); }
	public void updateTime(int p0, Time p1) throws SQLException { crs.updateTime(p0, p1); }
	public void updateTimestamp(String p0, Timestamp p1) throws SQLException { crs.updateTimestamp(p0, p1); }
	public void updateTimestamp(int p0, Timestamp p1) throws SQLException { crs.updateTimestamp(p0, p1); }
	public boolean wasNull() throws SQLException { return crs.wasNull(); }
}
