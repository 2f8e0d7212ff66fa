/*
 * Writes workbooks with ExcelMaker and ExcelGenerator and reads them back with POI and
 * ExcelParser. Sheet supplies two columns, name centered and age right-aligned, two data rows, the
 * second with no name and one cell too many, and a footer. The parser test builds an xlsx in
 * memory to check how text, numbers and date-formatted cells come out as strings.
 */
package commons.excel;

import static org.junit.Assert.*;

import commons.excel.ExcelDataProvider.Align;
import commons.excel.ExcelDataProvider.ExcelSheet;
import commons.excel.ExcelDataProvider.TableColumn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelTest {

	static class Sheet implements ExcelSheet {
		final String title;

		Sheet(String title) {
			this.title = title;
		}

		/**
		 * The sheet name is built from the title, so a null title still gives the sheet "sheet
		 * null".
		 */
		public String getSheetTitle() { return "sheet " + title; }
		public String getTableTitle() { return title; }
		public List<TableColumn> getDataColumn() {
			// Column 0 is expected to keep its width of 5000, and the age cell "20" is expected to
			// come out numeric.
			return Arrays.asList(new TableColumn(Align.CENTER, "name", 5000), new TableColumn(Align.RIGHT, "age", 3000, true));
		}
		public List<String[]> getDataList() {
			// The null name is expected to come out as an empty string, and the third cell, beyond
			// both columns, with left alignment.
			return Arrays.asList(new String[] { "Ann", "20" }, new String[] { null, "x", "extra" });
		}
		public String[] getTableFooter() { return new String[] { "total", "20" }; }
	}

	@Test
	public void makerWritesTitleHeaderRowsAndFooterPerSheet() throws Exception {
		// Expected layout per sheet: row 0 the title merged over both columns, row 1 the headers,
		// rows 2 and 3 the data, row 4 the footer; a null title gives no title row, so the headers
		// move up to row 0.
		byte[] bytes = ExcelMaker.make(new DefaultExcelDataProvider(new Sheet("People"), new Sheet(null)));
		HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(bytes));
		assertEquals(2, wb.getNumberOfSheets());
		HSSFSheet s = wb.getSheet("sheet People");
		assertEquals("People", s.getRow(0).getCell(0).getStringCellValue());
		assertEquals(1, s.getMergedRegion(0).getLastColumn());
		assertEquals("age", s.getRow(1).getCell(1).getStringCellValue());
		assertEquals(5000, s.getColumnWidth(0));
		assertEquals(20.0, s.getRow(2).getCell(1).getNumericCellValue(), 0);
		assertEquals(HSSFCellStyle.ALIGN_RIGHT, s.getRow(2).getCell(1).getCellStyle().getAlignment());
		assertEquals("", s.getRow(3).getCell(0).getStringCellValue());
		assertEquals(HSSFCellStyle.ALIGN_LEFT, s.getRow(3).getCell(2).getCellStyle().getAlignment());
		assertEquals("total", s.getRow(4).getCell(0).getStringCellValue());
		assertEquals("name", wb.getSheet("sheet null").getRow(0).getCell(0).getStringCellValue());
	}

	@Test
	public void generatedSheetsParseBackWithUnevenRows() throws Exception {
		// Rows of 3, 1 and 4 cells with a null in the last; the second sheet has no rows at all.
		List<String[]> rows = Arrays.asList(new String[] { "a", "b", "c" }, new String[] { "d" },
				new String[] { "e", null, "f", "g" });
		byte[] bytes = ExcelGenerator.generate(new ExcelGenerator.SheetData("one", rows),
				new ExcelGenerator.SheetData("two", null));
		assertEquals(2, new HSSFWorkbook(new ByteArrayInputStream(bytes)).getNumberOfSheets());
		List<String[]> parsed = ExcelParser.parse(new ByteArrayInputStream(bytes));
		// parse keeps each row at its own length and turns the null into an empty string.
		assertArrayEquals(new String[] { "d" }, parsed.get(1));
		assertArrayEquals(new String[] { "e", "", "f", "g" }, parsed.get(2));
		// normal with 0 pads or cuts every row to the width of row 0, here 3: "d" gains two empty
		// cells and the four-cell row loses "g".
		List<String[]> normal = ExcelParser.normal(parsed, 0);
		assertArrayEquals(new String[] { "d", "", "" }, normal.get(1));
		assertArrayEquals(new String[] { "e", "", "f" }, normal.get(2));
	}

	@Test
	public void parserReadsXlsxTextNumbersAndDates() throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		Row row = wb.createSheet().createRow(0);
		// Expected strings: text trimmed, 12.50 as 12.5, a date at midnight as the date alone, a
		// date with a time adding HH:mm:ss, and the large whole number with no decimal point or
		// exponent.
		row.createCell(0).setCellValue(" text ");
		row.createCell(1).setCellValue(12.50);
		CellStyle date = wb.createCellStyle();
		date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		row.createCell(2).setCellValue(new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"));
		row.getCell(2).setCellStyle(date);
		// Both date cells share the yyyy-mm-dd style, so the time in the expected text comes from
		// the value, not from the cell format.
		row.createCell(3).setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 14:30"));
		row.getCell(3).setCellStyle(date);
		row.createCell(4).setCellValue(13800138000d);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		assertArrayEquals(new String[] { "text", "12.5", "2024-03-05", "2024-03-05 14:30:00", "13800138000" },
				ExcelParser.parse(new ByteArrayInputStream(out.toByteArray())).get(0));
	}
}
