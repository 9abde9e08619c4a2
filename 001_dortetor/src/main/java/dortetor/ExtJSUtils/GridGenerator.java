/*
 * Turns a JDBC ResultSet into page markup: either an inline ExtJS script that loads the rows into
 * a SimpleStore and shows them in a GridPanel, or a plain HTML table. getGridScript wraps three
 * generated pieces in fixed script text: the row array, the store field list and the column model.
 * A column labelled id becomes ext_id in the store fields, the column dataIndex values and the
 * key, so all three use the same name. Cell and caption text passes through HtmlUtils.htmlEscape.
 */
package dortetor.ExtJSUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import dortetor.HtmlUtils;

public class GridGenerator {

	public static final String ID_FIELD_REPLACE_NAME="ext_id";
	
	public static String getSingleQuoted(String aStr) {
		return "'" + aStr + "'";
	}	

	/**
	 * The arrays are read by the same index up to aCaptions.length, so widths and fields need at
	 * least that many entries. Only the first object carries the id property. Example: key ext_id,
	 * captions A,B, widths 15,75, fields id,name gives {id:'ext_id',header: "A", width: 15,
	 * sortable: true, dataIndex: 'ext_id'} then {header: "B", width: 75, sortable: true,
	 * dataIndex: 'name'}.
	 */
	public static String getGridColumnDefs(
			String aKeyField, 
			String[] aCaptions, 
			int[] aColWidths, 
			String[] aDataFields
		) {

		    String aRes = "";

			aRes += "{id:" + getSingleQuoted(aKeyField) + ",";

			for(int i=0;i<aCaptions.length;i++) {
				
				aRes+=( (i>0?"{":"")+"header: \"" + aCaptions[i] + "\", width: " + aColWidths[i] + ", sortable: true, dataIndex: " 
						+ getSingleQuoted(aDataFields[i].equalsIgnoreCase("id")?ID_FIELD_REPLACE_NAME:aDataFields[i]) + "}" 
						+ ( i<aCaptions.length-1 ?", \n":"") );
			
			}			
			
			return aRes;
				
	}
	
	/**
	 * The tests run in sequence and the float test runs last, so 'DOUBLE PRECISION' maps to float
	 * and 'INTEGER' to int. An unmatched type such as 'date' returns an empty string, and no type
	 * entry is written.
	 */
	public static String getTypeName(String aDataTypeName) {
		
		String aRes="";
		
		aDataTypeName = aDataTypeName.toLowerCase();
		
		if(aDataTypeName.equals("varchar")) aRes="string";
		if(aDataTypeName.equals("integer")) aRes="int";
		
		if(
			aDataTypeName.contains("bcd")||
			aDataTypeName.contains("numeric")||
			aDataTypeName.contains("float")||
			aDataTypeName.contains("double")
		) aRes="float";
		
		if(!aRes.equals("")) aRes="type: "+getSingleQuoted(aRes);
		
		return aRes;
		
	}
	
	
	/**
	 * Only metadata is read, so this works after getGridData has moved the cursor past the last
	 * row. On SQLException the entries built so far are returned.
	 */
	public static String getGridDataDefs(ResultSet rs){

		
		String aColumnLabel;		
		
		String aRes="";
		
		try {
			
			
			
			ResultSetMetaData rsmd = rs.getMetaData();

			int aCount=rsmd.getColumnCount();
			
			for(int i=1;i<=rsmd.getColumnCount();i++){
								
				aColumnLabel = rsmd.getColumnLabel(i).toLowerCase();							
				aRes+=(		
					    "{"+
						"name: "+
						getSingleQuoted(
							aColumnLabel.equals("id")?ID_FIELD_REPLACE_NAME:aColumnLabel)
							+", "+
							getTypeName(rsmd.getColumnTypeName(i))
							+"}"
							+(i < aCount ? ", \n" : "")
						   );
					
			}		
			
			
			return aRes;			
			
		} catch (SQLException e) {			
			e.printStackTrace();			
		}
		
		return aRes;

	}	
	
	/**
	 * Moves rs to its end and writes each row as a JavaScript array, with rows joined by a comma
	 * and newline. A row with id 7 and name Bob becomes [7, 'Bob']. If an SQLException occurs
	 * partway, the rows already built are returned.
	 */
	public static String getGridData(ResultSet rs) {
		
		StringBuilder sb=new StringBuilder();
		
		try {
			
			ResultSetMetaData rsmd = rs.getMetaData();
		            						
			int aColCount=rsmd.getColumnCount();
			boolean aFirst=true;
			
			while(rs.next()){
					
				    sb.append(aFirst?"":",\n");
				    
				    aFirst=false;
				    
				    sb.append("[");
				    
				    for(int i=1;i<=aColCount;i++) {
				    	
				    	String aColTypeName = rsmd.getColumnTypeName(i).toLowerCase();
				    	// Substring matching also catches types such as varchar, datetime and
				    	// timestamp, which are quoted after escaping; every other type is escaped
				    	// and written bare.
				    	if(aColTypeName.contains("char") || aColTypeName.contains("text") || aColTypeName.contains("date") || aColTypeName.contains("time")) {
				    		sb.append(getSingleQuoted(HtmlUtils.htmlEscape(rs.getString(i))));
				    	} else {
				    		sb.append(HtmlUtils.htmlEscape(rs.getString(i)));
				    	}
				    	
				    	if(i<aColCount) {
				    		sb.append(", ");
				    	}
				    	
				    }
				    
				    sb.append("]");
								
			}
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			
		}
		
		return sb.toString();
		
	}
	
	/**
	 * The rows are read here, through getGridData, before the field list, so rs must not have been
	 * read yet. The key field, after the id rename, also names the auto-expanding column. The grid
	 * renders into the element with id grid-example and selects its first row.
	 */
	public static String getGridScript(
			ResultSet rs, 
			String aGridTitle,
			String[] aCaptions, 
			int[] aColWidths, 
			String[] aDataFields,
			String aKeyField
	) {

        if(aKeyField.equalsIgnoreCase("id")) {
        	aKeyField=ID_FIELD_REPLACE_NAME;
        }
		
		StringBuilder sb=new StringBuilder();
		
		sb.append(
		        "<script type=\"text/javascript\">\n"
		       +"Ext.onReady(function(){\n"
	           + "Ext.state.Manager.setProvider(new Ext.state.CookieProvider());\n"
		       +"var myData = \n"
		       +"["
		       );
		                
		sb.append( getGridData(rs) );
		
		sb.append("];\n");
		
		sb.append(
			    "function change(val){\n"
			  + "    if(val > 0){\n"
			  + "        return '<span style=\"color:green;\">' + val + '</span>';\n"
			  + "    }else if(val < 0){\n"
			  + "        return '<span style=\"color:red;\">' + val + '</span>';\n"
			  + "    }\n"
			  + "    return val;\n"
			  + "}\n"
			  + "function pctChange(val){\n"
			  + "    if(val > 0){\n"
			  + "        return '<span style=\"color:green;\">' + val + '%</span>';\n"
			  + "    }else if(val < 0){\n"
			  + "        return '<span style=\"color:red;\">' + val + '%</span>';\n"
			  + "   }\n"
			  + "   return val;\n"
			  + "}\n"
			  + "var store = new Ext.data.SimpleStore({\n"
			  + "    fields: [\n"
		);
		
		sb.append( getGridDataDefs(rs) );
		
		
		sb.append(
			  "    ]\n"
			+ "});\n"
			+ "store.loadData(myData);\n"
			+ "var grid = new Ext.grid.GridPanel({\n"
			+ "    store: store,\n"
			+ "    columns: [\n"
		);
		
		sb.append( getGridColumnDefs(aKeyField,aCaptions,aColWidths,aDataFields) );			
				
		sb.append(       
			    "    ],\n"
			  + "    stripeRows: true,\n" 
		);
		
		sb.append(
			    "    autoExpandColumn: '"+aKeyField+"',\n"
			  + "    height:350,\n"
			  + "    width:600,\n"
			  + "    title:'"+aGridTitle+"'\n"
			  + "});\n"
              + "grid.render('grid-example');\n"
              + "grid.getSelectionModel().selectFirstRow();\n"
              + "});\n"
              + "</script>\n"
		);
		
		return sb.toString();
				
	}	
	
	/**
	 * The script path my_js/table_transform.js is resolved relative to the requesting page.
	 */
	public static String getTableTransformScriptTag() {
		return "<script type=\"text/javascript\" src=\"my_js/table_transform.js\"></script>\n";
	}
	
	/**
	 * Header cells come from aCaptions, while each body row has one cell per result column, so the
	 * two counts can differ. Any SQLException discards the partial output and returns an empty
	 * string.
	 */
	public static String getHTMLTableView(
			ResultSet rs, 
			String[] aCaptions,
			String aTableId
		) 
	{
						
		StringBuilder sb = new StringBuilder();
		String aRes="";
		
		sb.append("<table border='1' id=\""+HtmlUtils.htmlEscape(aTableId)+"\">\n");
		
		try {
			
			ResultSetMetaData rsmd = rs.getMetaData();
            						
			int aColumnCount=rsmd.getColumnCount();		
			
			sb.append("<thead>");
			
			sb.append("<tr>\n");
			
			for(String aCaption: aCaptions) {
				sb.append("<th>\n");
				sb.append(HtmlUtils.htmlEscape(aCaption));
				sb.append("</th>\n");
			}
			
			sb.append("</tr>\n");
			
			sb.append("</thead>");
			
			sb.append("<tbody>");
			
			while(rs.next()){
				
				sb.append("<tr>\n");
				
				for(int i=1;i<=aColumnCount;i++) {					
					sb.append("<td>\n");
					sb.append(HtmlUtils.htmlEscape(rs.getString(i)));
					sb.append("</td>\n");
				}

				sb.append("</tr>\n");
							
			}
			
			sb.append("</tbody>");
					
			sb.append("</table>\n");
			
			aRes=sb.toString();
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			
			aRes="";
			
		}
		
		return aRes;
		
	}
	
}
