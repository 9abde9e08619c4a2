/*
 * Builds an in-memory XSSF workbook whose first row holds a number, a formula and a text cell,
 * then reads it through WFROffice.readExcel with Variant arguments. The formula's result must come
 * back in its own column, both for the whole row and when only that cell is asked for.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import wfr.rules.Variant;

/** Reading a sheet whose rows hold formula cells. */
public class WFROfficeTest {

	@Test
	public void formulaCellIsReadInItsColumn() throws Exception {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFRow row = workbook.createSheet("Prices").createRow(0);
		row.createCell(0).setCellValue(2);
		row.createCell(1).setCellFormula("A1*2");
		row.createCell(2).setCellValue("kg");
		// evaluateAll stores each formula's result in its cell, so 4.0 (2 times 2) is there to be
		// read.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		Variant none = new Variant();
		List<?> rows = (List<?>) WFROffice.readExcel(new Variant(workbook), none, none, none, none).getObject();
		assertEquals(Arrays.asList(2.0, 4.0, "kg"), rows.get(0));
		// With 1 and 2 as the third and fourth arguments, the expected row holds only 4.0, the
		// value of the formula cell.
		List<?> cell = (List<?>) WFROffice.readExcel(new Variant(workbook), none, new Variant(1L), new Variant(2L), none).getObject();
		assertEquals(Arrays.asList(4.0), cell.get(0));
	}
}
