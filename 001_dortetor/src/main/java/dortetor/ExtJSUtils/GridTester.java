/*
 * Builds sample ExtJS grids and one paged HTML table from fixed queries, using DatabaseConnector
 * and GridGenerator. Each method opens a ResultSet and passes it, with matching captions, widths
 * and field names, to a generator. Only after the markup string is complete does it close the set
 * with DBUtils.
 */
package dortetor.ExtJSUtils;

import java.sql.ResultSet;

import dortetor.data.DatabaseConnector;
import dortetor.myutils.DBUtils;

public class GridTester {
	
	public static String getTestGrid1() {
				
		String[] aCaptions={"Код","Име","Град"};
		int[] aColWidths={15, 75, 75};	
		String[] aDataFields={"id","name","city"};
		
		ResultSet rs = DatabaseConnector.openSQL("select id, name, city from courier;");
		// The captions, widths and fields are parallel arrays; the key id becomes ext_id inside
		// getGridScript.
		String aRes = GridGenerator.getGridScript(
				rs,
				"Куриери", aCaptions, aColWidths, aDataFields, 
				"id"
		);	
		DBUtils.closeResultSet(rs);
		return aRes;
		
	}

	public static String getTestGrid2() {
		
		String[] aCaptions={"Id","Localizator_ID","Item_ID","Display_text"};
		int[] aColWidths={15, 15, 15, 50};	
		String[] aDataFields={"id","localizator_id","item_id","display_text"};
		
		ResultSet rs = DatabaseConnector.openSQL("select id, localizator_id, item_id, display_text from bpe$local_msgs;");
		String aRes = GridGenerator.getGridScript(
				rs,
				"BPE$LOCAL_MSGS Table", aCaptions, aColWidths, aDataFields, 
				"id"
		);		
		DBUtils.closeResultSet(rs);
		return aRes;
		
	}
	
	public static String getTestGrid3() {
		
		String[] aCaptions={"Код","Наименование","Наименование (Латиница)"};
		int[] aColWidths={15, 55, 55};	
		String[] aDataFields={"id", "cyr_name", "name"};
		
		ResultSet rs = DatabaseConnector.openSQL("select id, cyr_name, name from article where id between 8000 and 9000;");
		String aRes = GridGenerator.getGridScript(
				rs,
				"Article Table", aCaptions, aColWidths, aDataFields, 
				"id"
		);		
		DBUtils.closeResultSet(rs);
		return aRes;
		
	}	
	
	/**
	 * A non-numeric or null offset falls back to 0, and only the parsed int goes into the SQL. The
	 * limit clause returns at most 50 rows from that offset; offset 100 gives rows 101 to 150.
	 */
	public static String getTestGrid4(String aTableId, String aOffset) {
		
		String[] aCaptions={"Код", "Наименование", "Наименование (Латиница)"};

		int aIntOffset=0;
		
		try {
			aIntOffset = Integer.parseInt(aOffset);
		} catch (Exception e) {
			aIntOffset=0;
		}
		
		ResultSet rs = DatabaseConnector.openSQL("select id article_id, cyr_name, name from article limit "+aIntOffset+", 50");
		String aRes = GridGenerator.getHTMLTableView(
				rs,
				aCaptions, aTableId
		);		
		DBUtils.closeResultSet(rs);
		return aRes;
		
	}		
	
}
