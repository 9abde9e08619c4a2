package wfr.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Logger;

public class PagedResultSet implements ResultSet, Serializable {

	private boolean end=false;
	private transient ResultSet rs;
	private int size,offset=0;
	private Map<String, Object> inserted;
	
	/**
	 * Allocating the corresponding cursor for each page.
	 */
	public boolean openCursorOnNewPage = false;
	
	private int maxrows;
	private DBConnection con;
	
	private static Logger logger = Logger.getLogger(PagedResultSet.class);
	
	
	private String SQL;

	private int timeout;

	/**
	 * Cancels the running statement when the query timeout expires.
	 */
	private class PagedResultSetTask extends TimerTask{
		@Override
		public void run() {
			try{
				st.cancel();
			}catch(Exception e){
				logger.error("", "", e);
			}
		}
	};

	public PagedResultSet(String SQL, List<?> params, DBConnection con, int size,
			int timeout, int maxrows) throws Exception {
		this.size = size;
		this.con = con;
		this.SQL = SQL;
		this.params = params;
		this.timeout = timeout;
		this.maxrows = maxrows;
		
	}
	
	private List<?> params; 
	private int inc;

	private transient PreparedStatement st;
	
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	public Blob getBlob(int columnIndex) throws SQLException {

		return rs.getBlob(columnIndex);
	}

	public void updateNull(String columnLabel) throws SQLException {
		rs.updateNull(columnLabel);
	}

	public boolean first() throws SQLException {
		return rs.first();
	}

	public void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		rs.updateInt(columnLabel, x);
	}
	
	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {

		rs.updateClob(columnLabel, x);
	}

	public String getString(String columnLabel) throws SQLException {
		return rs.getString(columnLabel);
	}

	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}
	
	private boolean canShow() throws SQLException{
		if(inserted!=null) {
			boolean show=false;
			Object[] keyarray=inserted.keySet().toArray();
			int i=0;
			while(i<keyarray.length) {
				if(!Functions.objectEquals(rs.getString((String) keyarray[i]), inserted.get(keyarray[i]))) {
					show=true;
					break;
				}
				i++;
			}
			return show;
		}else {
			return true;
		}
		
		
	}

	public void setFetchDirection(int direction) throws SQLException {
		rs.setFetchDirection(direction);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);
		
	}
	
	public void open() throws SQLException{
		this.openResultSet(0);
	}

	public boolean isOpenCursorOnNewPage() {
		return openCursorOnNewPage;
	}


	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {

		return rs.getByte(columnLabel);
	}

	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public boolean isBeforeFirst() throws SQLException {
		return rs.isBeforeFirst();
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {

		return rs.getURL(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {

		return rs.getTime(columnLabel, cal);
	}

	public boolean previous() throws SQLException {

		return rs.previous();
	}

	public Blob getBlob(String columnLabel) throws SQLException {

		return rs.getBlob(columnLabel);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {

		return rs.getCharacterStream(columnLabel);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {

		rs.updateAsciiStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {

		rs.updateCharacterStream(columnIndex, x, length);
	}

	public boolean isFirst() throws SQLException {

		return rs.isFirst();
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {

		rs.updateRef(columnIndex, x);
	}

	public double getDouble(String columnLabel) throws SQLException {

		return rs.getDouble(columnLabel);
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {

		rs.updateTimestamp(columnLabel, x);
	}

	public int getInt(int columnIndex) throws SQLException {

		return rs.getInt(columnIndex);
	}

	public String getCursorName() throws SQLException {

		return rs.getCursorName();
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {

		return rs.getBinaryStream(columnIndex);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {

		rs.updateClob(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {

		rs.updateRef(columnLabel, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {

		rs.updateFloat(columnLabel, x);
	}

	public Date getDate(String columnLabel) throws SQLException {

		return rs.getDate(columnLabel);
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {

		return rs.getBigDecimal(columnLabel, scale);
	}

	public boolean next() throws SQLException {
		if (rs == null) return false;
		boolean hasRow = false;
		if (inc>=size) {
			hasRow = false;
		}else{
			hasRow = rs.next()&&(canShow()||rs.next());
			if (hasRow)
				inc++;
			else
				end = true;
		}
		
		if (!hasRow && openCursorOnNewPage){
			DBConnection.close(st);
			DBConnection.close(rs);
			rs = null;
			st = null;
		}
		
		return hasRow;
	}

	public void updateBoolean(String columnLabel, boolean x)
			throws SQLException {

		rs.updateBoolean(columnLabel, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {

		rs.updateByte(columnLabel, x);
	}

	public URL getURL(String columnLabel) throws SQLException {

		return rs.getURL(columnLabel);
	}

	public Object getObject(int columnIndex) throws SQLException {

		return rs.getObject(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {

		return rs.getClob(columnLabel);
	}

	public int getFetchDirection() throws SQLException {

		return rs.getFetchDirection();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {

		rs.updateShort(columnLabel, x);
	}

	public int getInt(String columnLabel) throws SQLException {

		return rs.getInt(columnLabel);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {

		rs.updateBytes(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {

		rs.updateString(columnLabel, x);
	}

	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {

		return rs.getUnicodeStream(columnIndex);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {

		rs.updateBigDecimal(columnIndex, x);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {

		return rs.getDate(columnLabel, cal);
	}

	public boolean rowInserted() throws SQLException {

		return rs.rowInserted();
	}

	public short getShort(String columnLabel) throws SQLException {

		return rs.getShort(columnLabel);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {

		rs.updateBinaryStream(columnIndex, x, length);
	}

	public SQLWarning getWarnings() throws SQLException {

		return rs.getWarnings();
	}

	public boolean wasNull() throws SQLException {

		return rs.wasNull();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {

		rs.updateBlob(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {

		rs.updateObject(columnIndex, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {

		rs.updateDouble(columnIndex, x);
	}

	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {

		return rs.getBoolean(columnLabel);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {

		rs.updateBytes(columnLabel, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {

		rs.updateLong(columnLabel, x);
	}

	public int findColumn(String columnLabel) throws SQLException {

		return rs.findColumn(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {

		return rs.getBoolean(columnIndex);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {

		return rs.getObject(columnLabel, map);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {

		rs.updateShort(columnIndex, x);
	}

	public Time getTime(int columnIndex) throws SQLException {

		return rs.getTime(columnIndex);
	}

	public ResultSetMetaData getMetaData() throws SQLException {

		return rs.getMetaData();
	}

	public boolean isAfterLast() throws SQLException {

		return rs.isAfterLast();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {

		rs.updateDouble(columnLabel, x);
	}

	@SuppressWarnings("deprecation")
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}

	public long getLong(String columnLabel) throws SQLException {

		return rs.getLong(columnLabel);
	}

	public boolean nextPage() throws SQLException{
		if (end) 
			return false;
		inc=0;
		offset++;
		if(maxPages>0){
			if(offset+1>maxPages){
				close();
				throw new SQLException(a.a("")+maxPages+a.a(""));
			}
		}
		if (openCursorOnNewPage) openResultSet(offset);
		return true;
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {

		rs.updateFloat(columnIndex, x);
	}

	public Clob getClob(int columnIndex) throws SQLException {

		return rs.getClob(columnIndex);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {

		rs.updateBinaryStream(columnLabel, x, length);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {

		return rs.getTimestamp(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {

		return rs.getBytes(columnIndex);
	}

	public int getRow() throws SQLException {

		return rs.getRow();
	}

	public void ignoreInserted(Map<String, Object> inserted) {
		if(this.inserted==null)
			this.inserted=inserted;
	}
	
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {

		return rs.getObject(columnIndex, map);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {

		rs.updateBoolean(columnIndex, x);
	}

	public Array getArray(int columnIndex) throws SQLException {

		return rs.getArray(columnIndex);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {

		rs.updateDate(columnLabel, x);
	}

	public void updateRow() throws SQLException {

		rs.updateRow();
	}

	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {

		return rs.getBigDecimal(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {

		return rs.getLong(columnIndex);
	}

	public Object getObject(String columnLabel) throws SQLException {

		return rs.getObject(columnLabel);
	}

	public void updateString(int columnIndex, String x) throws SQLException {

		rs.updateString(columnIndex, x);
	}

	public void moveToCurrentRow() throws SQLException {

		rs.moveToCurrentRow();
	}

	public void cancelRowUpdates() throws SQLException {

		rs.cancelRowUpdates();
	}

	public float getFloat(int columnIndex) throws SQLException {

		return rs.getFloat(columnIndex);
	}

	public void close() throws SQLException {
		end=true;
		DBConnection.close(st);
		DBConnection.close(rs);
		st = null;
		rs = null;
	}

	public int getType() throws SQLException {
		return rs.getType();
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return this.rs.getFloat(columnLabel);
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.openCursorOnNewPage = openCursorOnNewPage;
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return this.rs.getCharacterStream(columnIndex);
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		return this.rs.relative(rows);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		this.rs.updateTime(columnLabel, x);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return this.rs.getBytes(columnLabel);
	}
	
	@Override
	public int getFetchSize() throws SQLException {
		return this.rs.getFetchSize();
	}

	@Override
	public void insertRow() throws SQLException {
		this.rs.insertRow();
	}

	@Override
	public boolean last() throws SQLException {
		return this.rs.last();
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		this.rs.updateByte(columnIndex, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		this.rs.updateTime(columnIndex, x);
	}

	/**
	 * Maximum number of pages that may be read; 0 means no limit.
	 * @return the maxPages
	 */
	public int getMaxPages() {
		return maxPages;
	}
	

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		this.rs.updateObject(columnLabel, x);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return this.rs.getTimestamp(columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return this.rs.getBigDecimal(columnLabel);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		this.rs.updateTimestamp(columnIndex, x);
	}

	/**
	 * Maximum number of pages that may be read; 0 means no limit.
	 * @param maxPages the maxPages to set
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return this.rs.getBinaryStream(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return this.rs.getRef(columnIndex);
	}

	@Override
	public void clearWarnings() throws SQLException {
		this.rs.clearWarnings();
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		this.rs.updateInt(columnIndex, x);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return this.rs.getTime(columnIndex, cal);
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		this.rs.moveToInsertRow();
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return this.rs.getString(columnIndex);
	}

	/**
	 * Maximum number of pages that may be read; 0 means no limit.
	 */
	public int maxPages = 0;

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		this.rs.updateLong(columnIndex, x);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return this.rs.getUnicodeStream(columnLabel);
	}

	@SuppressWarnings("deprecation")
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return this.rs.getAsciiStream(columnIndex);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return this.rs.getBigDecimal(columnIndex, scale);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return this.rs.getDate(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return this.rs.getRef(columnLabel);
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		return this.rs.absolute(row);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return this.rs.getDouble(columnIndex);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		this.rs.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void deleteRow() throws SQLException {
		this.rs.deleteRow();
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		this.rs.updateArray(columnIndex, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		this.rs.updateDate(columnIndex, x);
	}

	@Override
	public boolean isLast() throws SQLException {
		return this.rs.isLast();
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		this.rs.updateBigDecimal(columnLabel, x);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return this.rs.getTimestamp(columnLabel, cal);
	}

	
	private void openResultSet(int offset) throws SQLException{
		try {
			if (params == null) 
				params = Collections.EMPTY_LIST;
			st = con.getConnection().prepareStatement(SQL,
					ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			if(size!=-1)
				st.setFetchSize(size);
			if(maxrows!=-1)
				st.setMaxRows(maxrows);
			Functions.setParams(st, params);
			Timer timer = null;
			PagedResultSetTask timeoutTask = null;
			if (timeout > 0) {
				timer = new Timer();
				timeoutTask = new PagedResultSetTask();
				timer.schedule(timeoutTask, timeout);
			}
			rs = st.executeQuery();
			if (timeout > 0) {
				timer.cancel();
			}
			//ajustar a cursor al primer registro de la página
			if(size!=-1) {
				int i=0;
				while(i<offset*size) {
					if(!rs.next()) {
						break;
					}else if(canShow()) {
						i++;
					}
				}
			}
			inc = 0;			
		}
		catch(Exception e) {
			if(st!=null)
				st.close();
			st = null;
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			else {
				throw new SQLException(e);
			}
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException, Exception {
		in.defaultReadObject();
		
		openResultSet(offset);
	}

	 @Override
	public void beforeFirst() throws SQLException {
		this.rs.beforeFirst();
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		this.rs.updateBlob(columnIndex, x);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return this.rs.getTimestamp(columnIndex, cal);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		this.rs.updateArray(columnLabel, x);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return this.rs.getTime(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return this.rs.getByte(columnIndex);
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return this.rs.rowUpdated();
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		this.rs.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void afterLast() throws SQLException {
		this.rs.afterLast();
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		this.rs.updateNull(columnIndex);
	}

	// JDBC 4 methods, delegated to the current page's result set
	public RowId getRowId(int columnIndex) throws SQLException { return this.rs.getRowId(columnIndex); }
	public RowId getRowId(String columnLabel) throws SQLException { return this.rs.getRowId(columnLabel); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { this.rs.updateRowId(columnIndex, x); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { this.rs.updateRowId(columnLabel, x); }
	public int getHoldability() throws SQLException { return this.rs.getHoldability(); }
	public boolean isClosed() throws SQLException { return this.rs == null || this.rs.isClosed(); }
	public void updateNString(int columnIndex, String x) throws SQLException { this.rs.updateNString(columnIndex, x); }
	public void updateNString(String columnLabel, String x) throws SQLException { this.rs.updateNString(columnLabel, x); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { this.rs.updateNClob(columnIndex, x); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { this.rs.updateNClob(columnLabel, x); }
	public NClob getNClob(int columnIndex) throws SQLException { return this.rs.getNClob(columnIndex); }
	public NClob getNClob(String columnLabel) throws SQLException { return this.rs.getNClob(columnLabel); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return this.rs.getSQLXML(columnIndex); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return this.rs.getSQLXML(columnLabel); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { this.rs.updateSQLXML(columnIndex, x); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { this.rs.updateSQLXML(columnLabel, x); }
	public String getNString(int columnIndex) throws SQLException { return this.rs.getNString(columnIndex); }
	public String getNString(String columnLabel) throws SQLException { return this.rs.getNString(columnLabel); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return this.rs.getNCharacterStream(columnIndex); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return this.rs.getNCharacterStream(columnLabel); }
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { this.rs.updateNCharacterStream(columnIndex, reader, length); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { this.rs.updateNCharacterStream(columnLabel, reader, length); }
	public void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException { this.rs.updateAsciiStream(columnIndex, inputStream, length); }
	public void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException { this.rs.updateBinaryStream(columnIndex, inputStream, length); }
	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException { this.rs.updateCharacterStream(columnIndex, reader, length); }
	public void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException { this.rs.updateAsciiStream(columnLabel, inputStream, length); }
	public void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException { this.rs.updateBinaryStream(columnLabel, inputStream, length); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { this.rs.updateCharacterStream(columnLabel, reader, length); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { this.rs.updateBlob(columnIndex, inputStream, length); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { this.rs.updateBlob(columnLabel, inputStream, length); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { this.rs.updateClob(columnIndex, reader, length); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { this.rs.updateClob(columnLabel, reader, length); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { this.rs.updateNClob(columnIndex, reader, length); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { this.rs.updateNClob(columnLabel, reader, length); }
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException { this.rs.updateNCharacterStream(columnIndex, reader); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { this.rs.updateNCharacterStream(columnLabel, reader); }
	public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException { this.rs.updateAsciiStream(columnIndex, inputStream); }
	public void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException { this.rs.updateBinaryStream(columnIndex, inputStream); }
	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException { this.rs.updateCharacterStream(columnIndex, reader); }
	public void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException { this.rs.updateAsciiStream(columnLabel, inputStream); }
	public void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException { this.rs.updateBinaryStream(columnLabel, inputStream); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { this.rs.updateCharacterStream(columnLabel, reader); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { this.rs.updateBlob(columnIndex, inputStream); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { this.rs.updateBlob(columnLabel, inputStream); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { this.rs.updateClob(columnIndex, reader); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { this.rs.updateClob(columnLabel, reader); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { this.rs.updateNClob(columnIndex, reader); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { this.rs.updateNClob(columnLabel, reader); }
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return this.rs.getObject(columnIndex, type); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return this.rs.getObject(columnLabel, type); }
	public <T> T unwrap(Class<T> iface) throws SQLException { return this.rs.unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return this.rs.isWrapperFor(iface); }
}
