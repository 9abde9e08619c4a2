/*
 * Extends WFRResultSet with an in-memory insert buffer. cacheInsert places a new one-row
 * CachedRowSetImpl2 into the page cache right after the current page, records it in ucache and
 * pairs it with the WFRFormData describing the insert. applyCachedUpdates later replays each
 * buffered row still in the cache as a real INSERT, with its before and after triggers and rules.
 * insertRow uses the same page placement for immediate inserts, refreshRow reloads the current row
 * by primary key, and checkException turns driver messages about key violations into form-specific
 * or standard errors.
 */
package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;

public class CachedResultSet extends WFRResultSet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(CachedResultSet.class);	
	
	/**
	 * Maps each buffered row set, keyed by the row-set object itself, to the form data that
	 * produced it.
	 */
	private HashMap<Object, WFRFormData> updates = new HashMap<Object, WFRFormData>();

	/**
	 * Buffered row sets in insertion order; applyCachedUpdates replays them in this order.
	 */
	private List<Object> ucache = new ArrayList<Object>();
	
	/**
	 * Flag that is only read and written through doCache and setDoCache.
	 */
	private boolean docache = false;

    public CachedResultSet(String SQL, DBConnection con) throws Exception {
        super(SQL, Collections.EMPTY_LIST, con, -1, -1, -1, null);
    }	
	
	public CachedResultSet(String SQL, List<Object> SQLparameters, DBConnection con, int page_size, int page, int resultsettype) throws Exception {
		super(SQL, SQLparameters, con, page_size, page, resultsettype, null);
	}

	public CachedResultSet(String SQL, DBConnection con, int page_size, int page, int resultsettype) throws Exception {
		super(SQL, Collections.emptyList(), con, page_size, page, resultsettype, null);
	}

	/**
	 * Copies each column of the found row by position into the current row with updateObject, so
	 * the search result's column order must match this set's. Returns false when no row comes back
	 * or getRow fails. The search result is closed whenever one was returned.
	 */
	public boolean refreshRow(List<WFRMetaData> primaryMetadata, WFRData data, String username, HttpServletRequest request) throws Exception {
		boolean result = false;
		ResultSet rs = getRow(primaryMetadata, data, username, request);
		try {
			if ((rs != null) && (rs.next())) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					updateObject(i, rs.getObject(i));
				result = true;
			}
		} finally {
			if (rs != null)
				DBConnection.close(rs);
		}
		return result;
	}

	/**
	 * Adds one criteria item per primary-key field, each with the fixed code 15, and searches with
	 * AND. Any exception becomes null, so a failed search looks the same as no data.
	 */
	private ResultSet getRow(List<WFRMetaData> primaryMetadata, WFRData data, String username, HttpServletRequest request) {
		ResultSet rs = null;
		try {
			if (data.hasData(this)) {
				Criteria c = new Criteria();
				boolean search = true;
				for (int i = 0; i < primaryMetadata.size(); i++) {
					c.addItem(primaryMetadata.get((i)).getRealField(), primaryMetadata.get((i)), 15);
				}
				if (search)
					rs = data.search(this, username, c, "AND", true, null, 2, this.con, request);
			}
		} catch (Exception e) {
			rs = null;
		}
		return rs;
	}

	/**
	 * Returns false without inserting when any primary-key column is null or unreadable. Otherwise
	 * the pending row is copied into a one-row CachedRowSetImpl2 and placed right after the
	 * current page, or appended when the current page is last. The copy then becomes the current
	 * page with its cursor on the row, and its key values are registered through ignoreInserted.
	 */
	public boolean insertRow(List<WFRMetaData> primaryMetadata, WFRData data, String username) throws SQLException {
		boolean result = false;
		boolean sqlOK = true;
		for (int i = 0; i < primaryMetadata.size(); i++) {
			try {
				if (getObject(primaryMetadata.get(i).toString()) == null)
					sqlOK = false;
			} catch (Exception e) {
				sqlOK = false;
			}
		}
		if (sqlOK) {
			InsertResultSet irs = new InsertResultSet(this);
			if (irs != null) {
				CachedRowSetImpl2 cr = new CachedRowSetImpl2();
				cr.populate(irs);
				if (cr.size() == 1) {
					int index = cache.indexOf(rs);
					if (index == (cache.size() - 1))
						cache.add(cr);
					else
						cache.add((index + 1), cr);
					rs.moveToCurrentRow();
					// An empty old page is closed and dropped rather than counted, so page only
					// advances when the old page still holds rows.
					if (rs.size() == 0) {
						rs.close();
						cache.remove(rs);
					} else
						page++;
					rs = cr;
					rs.next();
					result = true;
					// Removes and closes any other empty pages before storeRow runs.
					checkCacheContent();
					storeRow();
                    // Case-insensitive keys let key lookups ignore field-name case.
                    Map currentPK = new TreeMap(String.CASE_INSENSITIVE_ORDER);
					for (int i = 0; i < primaryMetadata.size(); i++)
						currentPK.put(primaryMetadata.get((i)).getField(), rs.getString(primaryMetadata.get(i).getField()));
					if (currentPK.size() > 0)
						ignoreInserted(currentPK);
				}
			}
		}
		return result;
	}

	/**
	 * Unlike insertRow, this skips the primary-key check and ignoreInserted, and records the new
	 * row set and its form data for later replay. page is only incremented while it is below the
	 * last cache index.
	 */
	public boolean cacheInsert(WFRFormData data) throws SQLException {
		boolean result = false;
		InsertResultSet irs = new InsertResultSet(this);
		if (irs != null) {
			CachedRowSetImpl2 cr = new CachedRowSetImpl2();
			cr.populate(irs);
			if (cr.size() == 1) {
				int index = cache.indexOf(rs);
				if (index == (cache.size() - 1))
					cache.add(cr);
				else
					cache.add((index + 1), cr);
				rs.moveToCurrentRow();
				if (page() < (cache.size() - 1))
					page++;
				rs = cr;
				rs.next();
				result = true;
				ucache.add(rs);
				updates.put(rs, data);
				checkCacheContent();
				storeRow();
                logger.info("SYSTEM", "GER","Caching: " + data.getSQL());
			}
		}
		return result;
	}

	/**
	 * The buffer entries are removed before super.deleteRow, so a deleted buffered row is not
	 * replayed by applyCachedUpdates.
	 */
	@Override
	public void deleteRow() throws SQLException {
		ucache.remove(rs);
		updates.remove(rs);
		super.deleteRow();
	}

	/**
	 * Replaces the form data paired with the current row set, so a later replay inserts the edited
	 * values; it also logs the SQL and each value numbered from 1.
	 */
	public void updateSQLInsert(WFRFormData data) {
		updates.put(rs, data);
        logger.info("SYSTEM", "GER","Changing Cache: " + data.getSQL());
		for (int i = 0; i < data.getValues().size(); i++)
			logger.info("SYSTEM", "GER", (i + 1) + ". " + data.getValues().get(i));
	}

	/**
	 * After each removal i is decremented, so the element that shifts into position i is checked
	 * too; each empty row set is closed even if the removal throws.
	 */
	private void checkCacheContent() {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).size() <= 0) {
				ResultSet emptyRowSet = cache.get(i);
				try {
					cache.remove(emptyRowSet);
					i--;
				} finally {
					DBConnection.close(emptyRowSet);
				}
			}
		}
	}

	/**
	 * Walks a copy of ucache and skips row sets that are no longer in the cache. For each
	 * remaining one it points rs at it, runs the before-insert trigger and rule, and executes the
	 * insert. A generated autoincrement key is written back into both the form data and the row,
	 * and then the after-insert rule runs. Insert errors go to checkException, which throws on
	 * every path, so that row's after rule and all later buffered rows are not applied.
	 */
	public void applyCachedUpdates(DBConnection connection, PrintWriter log) throws Exception {
		Object[] insertOld = ucache.toArray();
		for (int i = 0; i < insertOld.length; i++) {
			if (cache.contains(insertOld[i])) {
				CachedRowSetImpl2 cachedRow = (CachedRowSetImpl2) insertOld[i];
				try {
					rs = cachedRow;
					// A failure to move to the first row is ignored, and processing continues with
					// the row set as it is.
					cachedRow.first();
				} catch (Exception e) {
				}
				WFRFormData data = updates.get(insertOld[i]);
				data.setPrintWriter(log);
				StringBuffer SQL = new StringBuffer();
				Statement st = null;
				data.executeTrigger("_BEFORE_INS", false);
				data.executeRule("Antes de Inserir", false);
				SQL.append(data.getInsertSQL());
				try {
					Object autoincKey = con.execInsertStatement(data.getInsertSQL(), data.getForm().getTable(), data.getAutoincField() != null ? data.getAutoincField().field : null, data, SQL);
					if (autoincKey != null) {
						data.changeValue(data.getAutoincField().field, autoincKey);
						rs.updateObject(data.getAutoincField().field, autoincKey);
					}
					data.updateResultSet();
				} catch (Exception e) {
					checkException(data.getForm(), e, ExceptionMessage.LABEL_INCLUDE, connection);
				} finally {
					DBConnection.close(st);
				}
				data.executeRule("Depois de Inserir", false);
			}
		}
	}
	
	/**
	 * Tests the message against the connection's primary-key fragments first, then its foreign-key
	 * fragments. A match throws the form's own message, translated, when it is non-blank, and
	 * otherwise a standard WFRException carrying labelMessage. No match rethrows e unchanged, so
	 * every path throws.
	 */
	private void checkException(WFRForm form, Exception e, ExceptionMessage labelMessage, DBConnection con) throws Exception {
		if ((con.getExceptionPrimaryKey() != null) && containsString(con.getExceptionPrimaryKey(), e.getMessage())) {
			String error = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
			if (error.length() > 0) {
				String message = Functions.translate(error, form, form.getSystem().getApplicationResources());
				throw new Exception(message, e);				
			} else
				throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[] { labelMessage });			
		} else {
			String error = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
			if ((con.getExceptionForeignKey() != null) && containsString(con.getExceptionForeignKey(), e.getMessage())) {
				if (error.length() > 0) {
					String message = Functions.translate(error, form, form.getSystem().getApplicationResources());
					throw new Exception(message, e);				
				} else
					throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, new ExceptionMessage[] { labelMessage });
			} else throw e;
		}
	}
	
	/**
	 * Substring test: true if msg contains any fragment in the list; a null msg never matches.
	 */
	private boolean containsString(List<String> list, String msg) {
		boolean result = false;
		if (msg != null) {
			for (Iterator<String> i = list.iterator(); i.hasNext();) {
				String message = i.next();
				if (msg.contains(message)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Only forgets the buffer; the buffered rows stay in the page cache.
	 */
	public void cleanCachedUpdates() {
		ucache.clear();
		updates.clear();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		super.moveToInsertRow();
	}

	/**
	 * True while at least one buffered insert is waiting to be applied.
	 */
	public boolean isCached() {
		return !ucache.isEmpty();
	}

	public boolean doCache() {
		return docache;
	}

	public void setDoCache(boolean docache) {
		this.docache = docache;
	}

	/**
	 * Sets each auto-increment column of the current row to null; any error is swallowed and
	 * leaves the remaining columns as they were.
	 */
	public void setNullAutoincValues() {
		try {
			for (int i = 1; i <= getMetaData().getColumnCount(); i++)
				if (getMetaData().isAutoIncrement(i))
					updateNull(i);
		} catch (Exception e) {
			/* ignore */
		}
	}
	
}
