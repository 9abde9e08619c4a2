/*
 * Describes a read-only result with exactly two VARCHAR columns, whose names are given at
 * construction: column 1 carries the key field name and column 2 the list field name. Every
 * per-column query is answered from constants or those two strings, with no database access.
 * Indexes other than 1 and 2 get null or 0 rather than an exception.
 */
package javax.sql.rowset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import unnamed.a;

public class WFRLookupResultSetMetaData implements ResultSetMetaData {
    /**
     * Starts empty but the constructor always overwrites it; a null argument is stored as is and
     * then returned by getColumnName and getColumnLabel.
     */
    private String keyField = "";
    private String listField = "";

    public boolean isCurrency(int column) throws SQLException {
        return false;
    }

    public boolean isSearchable(int column) throws SQLException {
        return true;
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return false;
    }

    /**
     * JDBC column indexes are 1-based, so index 0 or 3 falls to default and returns null.
     */
    public String getColumnName(int column) throws SQLException {
        switch (column) {
            case 1:
                return this.keyField;
            case 2:
                return this.listField;
            default:
                return null;
        }
    }

    public String getSchemaName(int column) throws SQLException {
        return null;
    }

    public int getColumnCount() throws SQLException {
        return 2;
    }

    public String getColumnClassName(int column) throws SQLException {
        return null;
    }

    public int getScale(int column) throws SQLException {
        return 0;
    }

    public String getCatalogName(int column) throws SQLException {
        return null;
    }

    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    public String getTableName(int column) throws SQLException {
        return null;
    }

    /**
     * An out-of-range index yields 0, which is the value of Types.NULL, not an error.
     */
    public int getColumnType(int column) throws SQLException {
        switch (column) {
            case 1:
                return Types.VARCHAR;
            case 2:
                return Types.VARCHAR;
            default:
                return 0;
        }
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return false;
    }

    public int isNullable(int column) throws SQLException {
        // Every index, including out-of-range ones, is reported as columnNoNulls.
        return columnNoNulls;
    }

    /**
     * Mirrors getColumnName, so a lookup by label or by name sees the same strings.
     */
    public String getColumnLabel(int column) throws SQLException {
        switch (column) {
            case 1:
                return this.keyField;
            case 2:
                return this.listField;
            default:
                return null;
        }
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return 50;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return false;
    }

    public boolean isSigned(int column) throws SQLException {
        return false;
    }

    public boolean isWritable(int column) throws SQLException {
        return false;
    }

    public WFRLookupResultSetMetaData(String keyField, String listField) {
        this.keyField = keyField;
        this.listField = listField;
    }

    /**
     * Columns 1 and 2 return the same value; any other index returns null.
     */
    public String getColumnTypeName(int column) throws SQLException {
        switch (column) {
            case 1:
                return a.a("");
            case 2:
                return a.a("");
            default:
                return null;
        }
    }

    public int getPrecision(int column) throws SQLException {
        return 0;
    }

    /**
     * Succeeds only for types this object itself is, such as ResultSetMetaData, because there is
     * no wrapped delegate; for example unwrap(java.sql.Connection.class) throws.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
