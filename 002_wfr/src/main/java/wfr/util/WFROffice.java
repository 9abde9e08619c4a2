/*
 * Wraps Apache POI so callers working with Variant values can open, create, read, edit and save
 * Word (.docx) and Excel (.xlsx) files. Open and create methods return the XWPFDocument or
 * XSSFWorkbook wrapped by VariantPool.get. Later calls take that Variant back and cast getObject()
 * to the matching type, so they need the value from the right kind of open or create call.
 * In-memory edits reach disk only through saveDocumentWord or saveExcel, while createDocumentWord,
 * createExcel and createNewSheet write files themselves. Caller row, column and table numbers are
 * one-based and are shifted to POI's zero-based indexes, except the paragraph number in
 * readDocumentWord. wordDirectMail works from file paths alone: it loads a template, replaces
 * placeholder pairs and writes the result to another path.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

import wfr.rules.Variant;
import wfr.rules.VariantPool;

public class WFROffice {
	/**
	 * Parses the whole .docx into memory; the finally block closes the input stream whether or not
	 * parsing succeeds.
	 */
	public static Variant openDocumentWord(Variant fileName) throws Exception {
		XWPFDocument document;
		FileInputStream fileIn = new FileInputStream(fileName.getString());
		try {
			document = new XWPFDocument(fileIn);
		} finally {
			fileIn.close();
		}
		return VariantPool.get(document);
	}

	/**
	 * Writes the empty document to the path at once, so the file exists before anything is added;
	 * content added later needs saveDocumentWord to reach disk.
	 */
	public static Variant createDocumentWord(Variant fileName) throws Exception {
		XWPFDocument document = new XWPFDocument();
		FileOutputStream arquivo = new FileOutputStream(
				new File(fileName.getString()));
		document.write(arquivo);
		arquivo.close();
		return VariantPool.get(document);
	}

	/**
	 * With no paragraph number the extractor returns the text of the whole document; otherwise the
	 * number is used as a zero-based index into the body paragraphs, so 0 gives the first one and
	 * an index past the end throws IndexOutOfBoundsException.
	 */
	public static Variant readDocumentWord(Variant file, Variant paragraphNumber) throws Exception {

		XWPFDocument document = (XWPFDocument) file.getObject();
		String text = "";

		if (paragraphNumber.getObject() != null) {
			List<XWPFParagraph> paragraphs = document.getParagraphs();
			XWPFParagraph paragraph = paragraphs.get(
					paragraphNumber.getLong().intValue());
			text = paragraph.getText();
		} else {
			XWPFWordExtractor extractor = new XWPFWordExtractor(document);
			text = extractor.getText();
		}
		return VariantPool.get(text);
	}

	/**
	 * Overwrites the target path with the current in-memory state of the document.
	 */
	public static void saveDocumentWord(Variant file, Variant fileName) throws Exception {
		XWPFDocument document = (XWPFDocument) file.getObject();
		FileOutputStream arquivo = new FileOutputStream(
				new File(fileName.getString()));
		document.write(arquivo);
		arquivo.close();
	}

	/**
	 * Appends the text at the end of the body as a new paragraph holding a single run.
	 */
	public static void createParagraphDocumentWord(Variant file, Variant text) throws Exception {
		XWPFDocument document = (XWPFDocument) file.getObject();
		XWPFParagraph paragraph = document.createParagraph();

		XWPFRun r = paragraph.createRun();
		r.setText(text.getString());
	}

	/**
	 * Expects a list of rows, each a list of Strings; any other element type fails the String cast
	 * with ClassCastException.
	 */
	public static void createWordTable(Variant file, Variant array)
			throws Exception {
		
		XWPFDocument document = (XWPFDocument) file.getObject();
		XWPFTable table = document.createTable();
		ArrayList arrRows = (ArrayList) array.getObject();

		for (int i = 0; i < arrRows.size(); i++) {
			ArrayList arrCols = (ArrayList) arrRows.get(i);
			XWPFTableRow row;
			// The table from createTable already holds a first row, so row 0 is reused and only
			// the later rows are appended.
			if (i > 0) {
				row = table.createRow();
			} else {
				row = table.getRow(i);
			}
			for (int j = 0; j < arrCols.size(); j++) {
				XWPFTableCell cell;
				// A row may already hold cells, so a cell is created only when column j has none,
				// which keeps the row from gaining extra columns.
				if (row.getCell(j) == null) {
					cell = row.createCell();
				} else {
					cell = row.getCell(j);
				}
				cell.setText((String) arrCols.get(j));
			}
		}
	}

	/**
	 * Reads one table, the first by default or the one-based tableNumber. The result is always a
	 * list of row lists whose contents depend on which of i and j are given: both null gives every
	 * cell, both given gives one cell, only j gives one column and only i gives one row.
	 */
	public static Variant readWordTable(Variant file, Variant i, 
			Variant j, Variant tableNumber) throws Exception {

		XWPFDocument document = (XWPFDocument) file.getObject();
		List<XWPFTable> tables = document.getTables();
		XWPFTable table;
		ArrayList<Object> result = new ArrayList<>();
		if (tableNumber.getObject() != null) {
			table = tables.get(tableNumber.getLong().intValue() - 1);
		} else {
			table = tables.get(0);
		}
		if (i.getObject() == null && j.getObject() == null) {
			for (int k = 0; k < table.getNumberOfRows(); k++) {
				XWPFTableRow row = table.getRow(k);
				List<XWPFTableCell> row_cells = row.getTableCells();
				ArrayList<Object> row_array = new ArrayList<Object>();
				for (int l = 0; l < row_cells.size(); l++) {
					row_array.add(row_cells.get(l).getText());
				}
				result.add(row_array);
			}
		} else if (i.getObject() != null && j.getObject() != null) {
			// For example, i=2 and j=3 read row index 1 and cell index 2, giving [[text]].
			int rowIndex = i.getLong().intValue() - 1;
			int cellIndex = j.getLong().intValue() - 1;
			XWPFTableRow row = 
					table.getRow(rowIndex);
			ArrayList<Object> row_array = new ArrayList<Object>();
			row_array.add(row.getCell(cellIndex).getText());
			result.add(row_array);

		} else if (j.getObject() != null) {
			// Gives one single-item list per row, taken from that column; a row with fewer cells
			// throws IndexOutOfBoundsException.
			int cellIndex = j.getLong().intValue() - 1;
			for (int k = 0; k < table.getNumberOfRows(); k++) {
				XWPFTableRow row = table.getRow(k);
				List<XWPFTableCell> row_cells = row.getTableCells();
				ArrayList<Object> row_array = new ArrayList<Object>();
				row_array.add(row_cells.get(cellIndex).getText());
				result.add(row_array);
			}
		} else {
			// Only the row is given here, so every cell of that one row goes into a single list.
			int rowIndex = i.getLong().intValue() - 1;
			XWPFTableRow row = table.getRow(rowIndex);
			List<XWPFTableCell> row_cells = row.getTableCells();
			ArrayList<Object> row_array = new ArrayList<Object>();
			for (int k = 0; k < row_cells.size(); k++) {
				row_array.add(row_cells.get(k).getText());
			}
			result.add(row_array);
		}
		return VariantPool.get(result);
	}

	/**
	 * array is a list of [search, replacement] pairs; items that are null, not a List or not
	 * exactly two long are skipped. Pairs apply in list order, so a later pair can match text
	 * produced by an earlier one. Within a run only its first text, getText(0), is searched, so a
	 * placeholder matches only when it lies whole inside that text.
	 */
	public static void wordDirectMail(Variant template, Variant saveTemplate, 
			Variant array) throws Exception {
		
		List<Object> array_replace = (List<Object>) array.getObject();
		OPCPackage opcPackage = OPCPackage.open(template.getString());
		XWPFDocument doc = new XWPFDocument(opcPackage);
		for(Object item : array_replace){
			if(item != null && item instanceof List){
			List<Object> replace = (List<Object>) item;
			if(replace.size() == 2){
		// Body paragraphs get both text-box runs and their own runs replaced.
		for (XWPFParagraph p : doc.getParagraphs()) {
				changeContentsOfTextBox(p,
										replace.get(0).toString(),
										replace.get(1).toString());
				List<XWPFRun> runs = p.getRuns();
				if (runs != null) {
					for (XWPFRun r : runs) {
						String c = r.getText(0);
						if(c == null){
							continue;
						}
						if (c.contains(replace.get(0).toString())){
							c = c.replace(replace.get(0).toString(),
									replace.get(1).toString());
							r.setText(c, 0);
						}
					}
				}
		}
		/* Tables */
		for (XWPFTable tbl : doc.getTables()) {
			// Table cells get only their direct runs replaced; changeContentsOfTextBox is not
			// called here.
			for (XWPFTableRow row : tbl.getRows()) {
				for (XWPFTableCell cell : row.getTableCells()) {
					for (XWPFParagraph p : cell.getParagraphs()) {
						for (XWPFRun r : p.getRuns()) {
							String c = r.getText(0);
							if(c == null){
								continue;
							}
							if (c.contains(replace.get(0).toString())){
								c = c.replace(replace.get(0).toString(),
										replace.get(1).toString());
								r.setText(c, 0);
							}
						}
					}
				}
			}
		}
		// Headers
		Iterator<XWPFHeader> itr = doc.getHeaderList()
											.iterator();
		// Header paragraphs are handled like body paragraphs, text boxes included.
		while (itr.hasNext()) {
			XWPFHeader header = itr.next();
			for (XWPFParagraph p : header.getParagraphs()) {
				List<XWPFRun> runs = p.getRuns();
				changeContentsOfTextBox(p,
										replace.get(0).toString(),
										replace.get(1).toString());
					if (runs != null) {
						for (XWPFRun r : runs) {
							String c = r.getText(0);
							if(c == null){
								continue;
							}
							if (c.contains(replace.get(0).toString())){
								c = c.replace(replace.get(0).toString(),
										replace.get(1).toString());
								r.setText(c, 0);
							}
						}
					}
			}
		}
			}
			}}
		// try-with-resources closes the output stream even if write throws.
		try (FileOutputStream out = new FileOutputStream(new File(saveTemplate.getString()))) {
			doc.write(out);
		}
		// revert closes the template package without saving the changes back into it, leaving the
		// template file as it was.
		opcPackage.revert();
	}

	/**
	 * Replaces text in runs that sit inside text boxes found anywhere under this paragraph's XML;
	 * such runs do not appear in paragraph.getRuns().
	 */
	public static void changeContentsOfTextBox(XWPFParagraph paragraph, 
			String replace, String replace2) throws Exception {
		 // Select the runs inside text boxes of the paragraph
		 XmlCursor cursor = paragraph.getCTP().newCursor();
		 // The path matches every w:r directly under a w:p inside any w:txbxContent below the
		 // paragraph; the wps prefix is declared but not used in the path.
		 cursor.selectPath("declare namespace w='http://schemas.openxmlformats.org/wordprocessingml/2006/main' "
		 		+ "declare namespace wps='http://schemas.microsoft.com/office/word/2010/wordprocessingShape' "
		 		+ ".//*/w:txbxContent/w:p/w:r");
		 
		 // Matches are gathered first and edited afterwards, so the cursor has finished walking
		 // the selection before any node is replaced.
		 List<XmlObject> list_p = new ArrayList<>();
		 while (cursor.hasNextSelection()) {
		        cursor.toNextSelection();
		        list_p.add(cursor.getObject());
		 }
		 for (XmlObject object : list_p) {
			// Each run is parsed into a separate CTR and wrapped in an XWPFRun so getText and
			// setText can be used. object.set then copies the result back over the original node,
			// which happens even when the text did not change.
			CTR ctr = CTR.Factory.parse(object.xmlText());
			XWPFRun r1 = new XWPFRun(ctr, paragraph);
		 	String c = r1.getText(0);
			if (c != null && c.contains(replace)){
				c = c.replace(replace, replace2);
				r1.setText(c, 0);
			}
			object.set(r1.getCTR());
		 }
	}

	/*
	 * Excel util functions
	 */

	public static Variant openExcel(Variant fileName) throws Exception {
		// Loads the workbook at the path into memory and returns it for the other Excel methods.
		String arquivoCaminho;
		FileInputStream fileIn;
		XSSFWorkbook workbook;

		try {
			arquivoCaminho = fileName.getString();
			fileIn = new FileInputStream(new File(arquivoCaminho));
			try {
				workbook = new XSSFWorkbook(fileIn);
			} finally {
				fileIn.close();
			}
		} catch (IOException e) {
			// Any IOException from opening or parsing, including a bad file format, is rethrown
			// with this fixed message about an invalid directory or a file in use.
			throw new IOException("O diretório informado é inválido, ou arquivo está em uso.");
		}
		return VariantPool.get(workbook);
	}

	/**
	 * Writes the values into one row at the one-based rowNumber, creating the row and cells as
	 * needed. Cells past the end of the list are left as they were, as are cells whose value is
	 * null or of an unlisted type. With a null sheetName the first sheet is used; a name with no
	 * matching sheet makes getSheet return null, and the next call throws NullPointerException.
	 */
	public static void excelUpdateRow(Variant pointer, Variant cell, 
			Variant sheetName, Variant rowNumber, Variant dateFormat) throws Exception {
		XSSFWorkbook workbook;
		XSSFSheet sheet;
		Row row;

		workbook = (XSSFWorkbook) pointer.getObject();
		ArrayList row_array = (ArrayList) cell.getObject();
		String df = "dd/MM/yyyy";
		// Dates use dd/MM/yyyy unless a non-empty dateFormat is given.
		if(dateFormat.getObject() != null && !dateFormat.getString().equals("")) df = dateFormat.getString();

		if (sheetName.getObject() == null) {
			sheet = workbook.getSheetAt(0);
		} else {
			sheet = workbook.getSheet(sheetName.getString());
		}

		row = sheet.getRow(rowNumber.getLong().intValue() - 1);
		if (row == null) {
			row = sheet.createRow(rowNumber.getLong().intValue() - 1);
		}

		for (int i = 0; i < row_array.size(); i++) {
			Cell key_cell = row.getCell(i);
			if (key_cell == null) {
				key_cell = row.createCell(i);
			}
			if (row_array.get(i) != null) {
				if (row_array.get(i) instanceof String) {
					key_cell.setCellValue(row_array.get(i).toString());
				} else if (row_array.get(i) instanceof Boolean) {
					key_cell.setCellValue((boolean) row_array.get(i));
				} else if (row_array.get(i) instanceof Number) {
					// Any Number goes through its text form, e.g. Integer 5 becomes "5" and then
					// 5.0.
					key_cell.setCellValue(Double.valueOf(row_array.get(i).toString()));
				} else if (row_array.get(i) instanceof Date){
					key_cell.setCellValue((Date) row_array.get(i));
					CreationHelper createHelper = workbook.getCreationHelper();
					// A new CellStyle is created for every date cell written.
					CellStyle cs = workbook.createCellStyle();
					cs.setDataFormat(createHelper.createDataFormat().getFormat(df));
					key_cell.setCellStyle(cs);
				}
			}
		}
	}

	/**
	 * A list of names creates one sheet per element; otherwise a non-empty string names the only
	 * sheet and a null or empty one gives "Folha1". The workbook is written to disk at once. Any
	 * failure, such as a duplicate sheet name rejected by POI, is rethrown as a plain Exception
	 * with the fixed message.
	 */
	public static Variant createExcel(Variant fileName, Variant pageName) throws Exception {
		String filePath;
		XSSFWorkbook workbook;

		try {
			filePath = fileName.getString();

			workbook = new XSSFWorkbook();

			if(pageName.getObject() instanceof ArrayList){
				List<Object> list = (ArrayList<Object>) pageName.getObject();
				for(int i = 0; i < list.size(); i++){
					workbook.createSheet(list.get(i).toString());
				}
			} else {
				if(pageName.getObject() != null && !pageName.getString().equals("")){
					workbook.createSheet(pageName.getString());
				} else {
					workbook.createSheet("Folha1");
				}
			}

			FileOutputStream fileOut = new FileOutputStream(new File(filePath));
			workbook.write(fileOut);
			fileOut.close();
		} catch (Exception e) {
			throw new Exception("O diretório informado é inválido, ou arquivo está em uso.");
		}
		return VariantPool.get(workbook);
	}

	/**
	 * Reads the workbook again from disk rather than using one already open, adds the sheets,
	 * writes it back to the same path and returns the newly loaded workbook. A workbook opened
	 * earlier through openExcel does not see these sheets.
	 */
	public static Variant createNewSheet(Variant fileName, Variant pageName) throws Exception {
		XSSFWorkbook workbook;
		FileInputStream fileIn;
		fileIn = new FileInputStream(new File(fileName.getString()));
		try {
			workbook = new XSSFWorkbook(fileIn);
		} finally {
			fileIn.close();
		}

		if(pageName.getObject() instanceof ArrayList){
			List<Object> list = (ArrayList<Object>) pageName.getObject();
			for(int i = 0; i < list.size(); i++){
				workbook.createSheet(list.get(i).toString());
			}
		} else {
			workbook.createSheet(pageName.getString());
		}

		FileOutputStream fileOut = new FileOutputStream(new File(fileName.getString()));
		workbook.write(fileOut);
		fileOut.close();

		return VariantPool.get(workbook);
	}

	public static void excelDeleteRow(Variant pointer, Variant sheet, 
			Variant rowNumber, Variant moveCells) throws Exception {
		XSSFWorkbook workbook;
		XSSFSheet xls_sheet;
		workbook = (XSSFWorkbook) pointer.getObject();

		// A null moveCells means false, so the row is only emptied and later rows keep their
		// positions.
		Boolean mc = moveCells.getObject() == null ? false : moveCells.getBoolean() ;

		// Here an empty sheet name also falls back to the first sheet, while the other Excel
		// methods fall back only on null.
		if (sheet.getObject() != null && !sheet.getString().equals("")) {
			xls_sheet = workbook.getSheet(sheet.getString());
		} else {
			xls_sheet = workbook.getSheetAt(0);
		}

		if(xls_sheet.getRow(rowNumber.getLong().intValue() - 1) != null){
			xls_sheet.removeRow(xls_sheet.getRow(rowNumber.getLong().intValue() - 1));
		}

		// For example, rowNumber 3 removes index 2. If rows exist beyond it, indexes 3 through the
		// last shift up by one, so the old row 4 becomes row 3.
		if(mc && xls_sheet.getLastRowNum() > rowNumber.getLong().intValue() - 1){
			xls_sheet.shiftRows(rowNumber.getLong().intValue(), xls_sheet.getLastRowNum(), -1);
		}
	}

	/**
	 * Returns a list of row lists. A null start_array reads every row from index 0 to the last;
	 * otherwise only the one-based row it names is read. A null start_string reads every column of
	 * a row; otherwise only that one-based column. Booleans, Doubles, Dates for date-formatted
	 * numbers and Strings come back as Java values, and other types go to otherCellValue.
	 */
	public static Variant readExcel(Variant pointer, Variant sheet, 
			Variant start_array, Variant start_string, Variant dateFormat) throws Exception {
		XSSFWorkbook workbook = (XSSFWorkbook) pointer.getObject();

		XSSFSheet xls_sheet;
		ArrayList<Object> row_array = new ArrayList<Object>();
		ArrayList<Object> final_array = new ArrayList<Object>();

		String df = "dd/MM/yyyy";
		if(dateFormat.getObject() != null && !dateFormat.getString().equals("")) df = dateFormat.getString();
		if (sheet.getObject() == null) {
			xls_sheet = workbook.getSheetAt(0);
		} else {
			xls_sheet = workbook.getSheet(sheet.getString());
		}
		// A missing row adds an empty list, so list positions still match sheet row indexes.
		if (start_array.getObject() == null) { // todas as Linhas
			// getLastRowNum is the zero-based index of the last row, hence the <= bound.
			int r_num = xls_sheet.getLastRowNum();
			for (int r = 0; r <= r_num; r++) {
				Row row = xls_sheet.getRow(r);
				if (row != null) {
					if (start_string.getObject() == null){ 
						int t=0;//todas as colunas da linha
						// getLastCellNum is one past the last cell index and is -1 for a row with
						// no cells, in which case the loop does not run.
						short cell_num = row.getLastCellNum();
						for ( t = 0; t < cell_num; t++) {
					  		Cell cell = row.getCell(t);
					  		if (cell == null) {
					  			// A missing cell is created blank in the in-memory workbook so
					  			// that reading it yields an empty string; the sheet therefore
					  			// gains cells as a side effect of reading.
					  			Cell key_cell = row.createCell(t);
					  			row_array.add(key_cell.getStringCellValue());
					  			cell = null;
							} else if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
						  		row_array.add(cell.getBooleanCellValue());
							} else if (cell.getCellTypeEnum() == CellType.NUMERIC) {
								if (DateUtil.isCellDateFormatted(cell)) {
							  		row_array.add(cell.getDateCellValue());
								} else {
							  		row_array.add(cell.getNumericCellValue());
								}
							} else if (cell.getCellTypeEnum() == CellType.STRING) {
						  		row_array.add(cell.getStringCellValue());
							} else if (cell.getCellTypeEnum() == CellType.BLANK) {
								row_array.add(cell.getStringCellValue());
							} else {
								row_array.add(otherCellValue(cell, df));
							}
					 	}
					 	final_array.add(row_array);
					}else{//1 coluna da linha
						Cell cell = row.getCell(start_string.getLong().intValue() -1);
					  	if (cell == null) {
					  		Cell key_cell = row.createCell(start_string.getLong().intValue() -1);
					  		row_array.add(key_cell.getStringCellValue());
					  		cell = null;
						} else if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
					  		row_array.add(cell.getBooleanCellValue());
						} else if (cell.getCellTypeEnum() == CellType.NUMERIC) {
							if (DateUtil.isCellDateFormatted(cell)) {
						  		row_array.add(cell.getDateCellValue());
							} else {
						  		row_array.add(cell.getNumericCellValue());
							}
						} else if (cell.getCellTypeEnum() == CellType.STRING) {
					  		row_array.add(cell.getStringCellValue());
						} else {
						  	row_array.add(otherCellValue(cell, df));
						}
					 	final_array.add(row_array);
					}
					
				}else{
					//linha vazia gera lista vazia
					final_array.add(row_array);
				}	
					// Each row needs its own list, otherwise every entry of final_array would be
					// the same list.
					row_array = new ArrayList<Object>();
			}
			

		} else { 
			// Only this one-based row is read, and the result still holds exactly one list.
			Row row = xls_sheet.getRow(start_array.getLong().intValue() - 1);//apenas uma linha
			if (row != null) {
				if (start_string.getObject() == null){ 
					int t=0;//todas as colunas da linha
					short cell_num = row.getLastCellNum();
					for ( t = 0; t < cell_num; t++) {
						  Cell cell = row.getCell(t);
						  if (cell == null) {
						  	Cell key_cell = row.createCell(t);
						  	row_array.add(key_cell.getStringCellValue());
						  	cell = null;
						} else if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
						  	row_array.add(cell.getBooleanCellValue());
						} else if (cell.getCellTypeEnum() == CellType.NUMERIC) {
							if (DateUtil.isCellDateFormatted(cell)) {
						  		row_array.add(cell.getDateCellValue());
							} else {
						  		row_array.add(cell.getNumericCellValue());
							}
						} else if (cell.getCellTypeEnum() == CellType.STRING) {
						  		row_array.add(cell.getStringCellValue());
						} else {
								row_array.add(otherCellValue(cell, df));
						}
					 }
				}else{//pegar apenas uma coluna de uma linha especifica
					Cell cell = row.getCell(start_string.getLong().intValue() -1);
					  if (cell == null) {
					  	Cell key_cell = row.createCell(start_string.getLong().intValue() -1);
					  	row_array.add(key_cell.getStringCellValue());
					  	cell = null;
					  } else if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
					  	row_array.add(cell.getBooleanCellValue());
					  } else if (cell.getCellTypeEnum() == CellType.NUMERIC) {
					  	if (DateUtil.isCellDateFormatted(cell)) {
					  		row_array.add(cell.getDateCellValue());
					  	} else {
					  		row_array.add(cell.getNumericCellValue());
					  	}
					  } else if (cell.getCellTypeEnum() == CellType.STRING) {
					  	row_array.add(cell.getStringCellValue());
					  } else {
					  	row_array.add(otherCellValue(cell, df));
					}
				}
				final_array.add(row_array);
			}else{
				//linha vazia gera lista vazia
				final_array.add(row_array);
			}

		}
		return VariantPool.get(final_array);
	}

	/**
	 * Value of a cell that is not boolean, numeric or string. A formula gives its cached result,
	 * and any other cell gives its text, which is empty for a blank cell.
	 */
	private static Object otherCellValue(Cell cell, String df) {
		// A numeric formula result is also returned as a Date when the cell's format string equals
		// df, even if DateUtil does not see it as a date format.
		if (cell.getCellTypeEnum() == CellType.FORMULA) {
			switch (cell.getCachedFormulaResultTypeEnum()) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)
						|| df.equals(cell.getCellStyle().getDataFormatString())) {
					return cell.getDateCellValue();
				}
				return cell.getNumericCellValue();
			case BOOLEAN:
				return cell.getBooleanCellValue();
			case STRING:
				return cell.getStringCellValue();
			default:
				break;
			}
		}
		return cell.toString();
	}

	/**
	 * key_array is a list of row lists written from rowNumber (one-based) onward, or appended
	 * after the last row when rowNumber is null. Each value is written by the same type rules as
	 * excelUpdateRow. Every row index used gets a row from createRow, and its cells are created
	 * from column 0.
	 */
	public static void fillExcel(Variant pointer, Variant cell, Variant sheetName, Variant rowNumber, Variant dateFormat) throws Exception {
		XSSFWorkbook workbook;
		XSSFSheet sheet;
		XSSFRow row;

		workbook = (XSSFWorkbook) pointer.getObject();
		ArrayList key_array = (ArrayList) cell.getObject();
		String df = "dd/MM/yyyy";
		if(dateFormat.getObject() != null && !dateFormat.getString().equals("")) df = dateFormat.getString();

		int i_row = 0;
		if (sheetName.getObject() == null) {
			sheet = workbook.getSheetAt(0);
		} else {
			sheet = workbook.getSheet(sheetName.getString());
		}

		if (rowNumber.getObject() == null) {
			// On an empty sheet getLastRowNum cannot tell no rows from a row at index 0, so the
			// physical row count decides and writing starts at 0. Otherwise, with a last index of
			// 4, writing starts at index 5.
			if (sheet.getPhysicalNumberOfRows() == 0) {
				i_row = 0;
			} else {
				i_row = sheet.getLastRowNum() + 1;
			}
		} else {
			i_row = rowNumber.getLong().intValue() - 1;
		}

		for (int i=0; i < key_array.size(); i++) {
			row = sheet.createRow(i_row);
			ArrayList row_array = (ArrayList) key_array.get(i);

			for (int j = 0; j < row_array.size(); j++) {
				Cell key_cell = row.createCell(j);
				if(row_array.get(j) != null){
					if (row_array.get(j) instanceof String) {
						key_cell.setCellValue(row_array.get(j).toString());
					} else if (row_array.get(j) instanceof Boolean) {
						key_cell.setCellValue((boolean) row_array.get(j));
					} else if (row_array.get(j) instanceof Number) {
						key_cell.setCellValue(Double.valueOf(row_array.get(j).toString()));
					} else if (row_array.get(j) instanceof Date){
						Date data = (Date) row_array.get(j);
						key_cell.setCellValue(data);
						
						CreationHelper createHelper = workbook.getCreationHelper();
					  	CellStyle cs = workbook.createCellStyle();
					  	cs.setDataFormat(createHelper.createDataFormat().getFormat(df));
					  	key_cell.setCellStyle(cs);
					}
				}
			}
			i_row++;
		}
	}

	/**
	 * Writes the workbook to the path and then closes it, which ends further use of this workbook
	 * object.
	 */
	public static void saveExcel(Variant pointer, Variant fileName) throws Exception {
		XSSFWorkbook workbook = (XSSFWorkbook) pointer.getObject();
		FileOutputStream fileOut = new FileOutputStream(new File(fileName.getString()));
		workbook.write(fileOut);
		fileOut.close();
		workbook.close();
	}
}
