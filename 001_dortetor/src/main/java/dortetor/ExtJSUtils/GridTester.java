package dortetor.ExtJSUtils;

import dortetor.data.DatabaseConnector;

public class GridTester {
	
	public static String getTestGrid1() {
				
		String[] aCaptions={"Код","Име","Град"};
		int[] aColWidths={15, 75, 75};	
		String[] aDataFields={"id","name","city"};
		
		return GridGenerator.getGridScript(
				DatabaseConnector.openSQL("select id, name, city from courier;"),
				"Куриери", aCaptions, aColWidths, aDataFields, 
				"id"
		);	
		
	}

	public static String getTestGrid2() {
		
		String[] aCaptions={"Id","Localizator_ID","Item_ID","Display_text"};
		int[] aColWidths={15, 15, 15, 50};	
		String[] aDataFields={"id","localizator_id","item_id","display_text"};
		
		return GridGenerator.getGridScript(
				DatabaseConnector.openSQL("select id, localizator_id, item_id, display_text from bpe$local_msgs;"),
				"BPE$LOCAL_MSGS Table", aCaptions, aColWidths, aDataFields, 
				"id"
		);		
		
	}
	
	public static String getTestGrid3() {
		
		String[] aCaptions={"Код","Наименование","Наименование (Латиница)"};
		int[] aColWidths={15, 55, 55};	
		String[] aDataFields={"id", "cyr_name", "name"};
		
		return GridGenerator.getGridScript(
				DatabaseConnector.openSQL("select id, cyr_name, name from article where id between 8000 and 9000;"),
				"Article Table", aCaptions, aColWidths, aDataFields, 
				"id"
		);		
		
	}	
	
	public static String getTestGrid4(String aTableId, String aOffset) {
		
		String[] aCaptions={"Код", "Наименование", "Наименование (Латиница)"};

		int aIntOffset=0;
		
		try {
			aIntOffset = Integer.parseInt(aOffset);
		} catch (Exception e) {
			aIntOffset=0;
		}
		
		return GridGenerator.getHTMLTableView(
				DatabaseConnector.openSQL("select id article_id, cyr_name, name from article limit "+aIntOffset+", 50"),
				aCaptions, aTableId
		);		
		
	}		
	
}
