/*
 * Serves JDBC column metadata from an in-memory map of per-column items keyed by 1-based column
 * index, so it can be used without a live result set. One constructor copies every column from a
 * driver's ResultSetMetaData. The other rebuilds the same map from an XML file whose layout
 * depends on Functions.isDotNetPlatform. Each getter looks up the item for its column and returns
 * one stored field, and the column count is kept apart from the map.
 */
package wfr.database;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import wfr.util.Functions;

public class XMLResultSetMetaData implements ResultSetMetaData 
{
	/**
	 * Only the constructors add entries; the getters never change the map.
	 */
	private Map<Integer, XMLResultSetMetaDataItem> data = new HashMap<Integer, XMLResultSetMetaDataItem>();
	/**
	 * Stays 0 when the XML file could not be parsed into a document.
	 */
	private int columnCount = 0;
	
	@SuppressWarnings("unchecked")
	public XMLResultSetMetaData(File filePath) throws Exception
	{
		// A null document leaves the map empty and columnCount at 0 instead of failing.
		Document filewdoc = Functions.parseXML(filePath.getAbsolutePath(), null ,false);
		if (filewdoc != null) 
		{
			Element filew = filewdoc.getRootElement();
			List<Element> objects;
			Element metadata;
			
			// Outside .NET the metadata sits under the root child "a", its entries under a nested
			// "a" and the count under "b"; on .NET the names are "metadata", "data" and
			// "columnCount".
			if (!Functions.isDotNetPlatform())
			{
				metadata = filew.getChild("a");
				objects = metadata.getChild("a").getChildren();
			}
			else
			{
				metadata = filew.getChild("metadata");
				// Each entry in "data" holds the column index and its metadata item
				objects = metadata.getChild("data").getChildren();
			}
			
			// Every entry must hold all the field elements; a missing one makes getChild return
			// null and the constructor throw.
			for (int i = 0; i < objects.size(); i++) 
			{
				XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
				Element entry = objects.get(i);
				Element itemdata = entry.getChild("wfr.database.XMLResultSetMetaDataItem");
				item.catalogName = itemdata.getChild("catalogName").getValue();
				item.columnClassName = itemdata.getChild("columnClassName").getValue();
				// The integer fields throw NumberFormatException on non-numeric text, while the
				// boolean fields below turn anything other than "true", in any case, into false.
				item.columnDisplaySize = Integer.parseInt(itemdata.getChild("columnDisplaySize").getValue());
				item.columnLabel = itemdata.getChild("columnLabel").getValue();
				item.columnName = itemdata.getChild("columnName").getValue();
				item.columnType = Integer.parseInt(itemdata.getChild("columnType").getValue());
				item.columnTypeName = itemdata.getChild("columnTypeName").getValue();
				item.precision = Integer.parseInt(itemdata.getChild("precision").getValue());
				item.scale = Integer.parseInt(itemdata.getChild("scale").getValue());
				item.schemaName = itemdata.getChild("schemaName").getValue();
				item.tableName = itemdata.getChild("tableName").getValue();
				item.isAutoIncrement = Boolean.parseBoolean(itemdata.getChild("isAutoIncrement").getValue());
				item.isCaseSensitive = Boolean.parseBoolean(itemdata.getChild("isCaseSensitive").getValue());
				item.isCurrency = Boolean.parseBoolean(itemdata.getChild("isCurrency").getValue());
				item.isDefinitelyWritable = Boolean.parseBoolean(itemdata.getChild("isDefinitelyWritable").getValue());
				item.isNullable = Integer.parseInt(itemdata.getChild("isNullable").getValue());
				item.isReadOnly = Boolean.parseBoolean(itemdata.getChild("isReadOnly").getValue());
				item.isSearchable = Boolean.parseBoolean(itemdata.getChild("isSearchable").getValue());
				item.isSigned = Boolean.parseBoolean(itemdata.getChild("isSigned").getValue());
				item.isWritable = Boolean.parseBoolean(itemdata.getChild("isWritable").getValue());
				// The index comes from the entry, not from the loop counter, so entries may appear
				// in any order and indexes may have gaps.
				int idx = Integer.parseInt(entry.getChild("int").getValue());
				data.put(idx, item);
			}
			// The count is read from the file rather than counted from the entries, so the two can
			// differ.
			if (!Functions.isDotNetPlatform())
				this.columnCount = Integer.parseInt(metadata.getChild("b").getValue());
			else
				this.columnCount = Integer.parseInt(metadata.getChild("columnCount").getValue());
		}
	}
	
	/**
	 * Copies each column from 1 to getColumnCount into the map under the same index, so later
	 * calls need no access to the original metadata.
	 */
	public XMLResultSetMetaData(ResultSetMetaData original) throws SQLException
	{
		for (int j = 1 ; j <= original.getColumnCount() ; j++) 
		{
			XMLResultSetMetaDataItem item = new XMLResultSetMetaDataItem();
			item.catalogName = original.getCatalogName(j);
			item.columnClassName = original.getColumnClassName(j);
			item.columnDisplaySize = original.getColumnDisplaySize(j);
			item.columnLabel = original.getColumnLabel(j);
			item.columnName = original.getColumnName(j);
			item.columnType = original.getColumnType(j);
			item.columnTypeName = original.getColumnTypeName(j);
			item.precision = original.getPrecision(j);
			item.scale = original.getScale(j);
			item.schemaName = original.getSchemaName(j);
			item.tableName = original.getTableName(j);
			item.isAutoIncrement = original.isAutoIncrement(j);
			item.isCaseSensitive = original.isCaseSensitive(j);
			item.isCurrency = original.isCurrency(j);
			item.isDefinitelyWritable = original.isDefinitelyWritable(j);
			item.isNullable = original.isNullable(j);
			item.isReadOnly = original.isReadOnly(j);
			item.isSearchable = original.isSearchable(j);
			item.isSigned = original.isSigned(j);
			item.isWritable = original.isWritable(j);
			data.put(j, item);
		}
		columnCount = original.getColumnCount();
	}
	
	/**
	 * Returns null for an index with no item, and every per-column getter then throws
	 * NullPointerException rather than SQLException.
	 */
	private XMLResultSetMetaDataItem getItem(int index)
	{
		return data.get(index);
	}
	
	@Override
	public String getCatalogName(int column) throws SQLException 
	{
		return getItem(column).catalogName;
	}

	@Override
	public String getColumnClassName(int column) throws SQLException 
	{
		return getItem(column).columnClassName;
	}

	@Override
	public int getColumnCount() throws SQLException 
	{
		return columnCount;
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException 
	{
		return getItem(column).columnDisplaySize;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException 
	{
		return getItem(column).columnLabel;
	}

	@Override
	public String getColumnName(int column) throws SQLException 
	{
		return getItem(column).columnName;
	}

	@Override
	public int getColumnType(int column) throws SQLException 
	{
		return getItem(column).columnType;
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException 
	{
		return getItem(column).columnTypeName;
	}

	@Override
	public int getPrecision(int column) throws SQLException 
	{
		return getItem(column).precision;
	}

	@Override
	public int getScale(int column) throws SQLException 
	{
		return getItem(column).scale;
	}

	@Override
	public String getSchemaName(int column) throws SQLException 
	{
		return getItem(column).schemaName;
	}

	@Override
	public String getTableName(int column) throws SQLException 
	{
		return getItem(column).tableName;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException 
	{
		return getItem(column).isAutoIncrement;
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException 
	{
		return getItem(column).isCaseSensitive;
	}

	@Override
	public boolean isCurrency(int column) throws SQLException 
	{
		return getItem(column).isCurrency;
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException 
	{
		return getItem(column).isDefinitelyWritable;
	}

	@Override
	public int isNullable(int column) throws SQLException 
	{
		return getItem(column).isNullable;
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException 
	{
		return getItem(column).isReadOnly;
	}

	@Override
	public boolean isSearchable(int column) throws SQLException 
	{
		return getItem(column).isSearchable;
	}

	@Override
	public boolean isSigned(int column) throws SQLException 
	{
		return getItem(column).isSigned;
	}

	@Override
	public boolean isWritable(int column) throws SQLException 
	{
		return getItem(column).isWritable;
	}

	/**
	 * Wraps nothing: isWrapperFor is always false, and unwrap returns null for any interface.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return null;
	}
}
