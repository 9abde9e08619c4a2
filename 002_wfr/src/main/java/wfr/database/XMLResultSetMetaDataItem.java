package wfr.database;

/**
 * The metadata of one column, as kept by XMLResultSetMetaData.
 */
public class XMLResultSetMetaDataItem {
	public String catalogName, columnClassName, columnLabel, columnName, columnTypeName, schemaName, tableName;
	public int columnDisplaySize, columnType, isNullable, precision, scale;
	public boolean isAutoIncrement, isCaseSensitive, isCurrency, isDefinitelyWritable, isReadOnly, isSearchable, isSigned, isWritable;
}
