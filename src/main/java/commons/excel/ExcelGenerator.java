/*
 * Writes plain .xls workbooks from rows of strings: generate builds one sheet per SheetData,
 * writes every value as centered text with one style made per sheet, and returns the serialized
 * bytes. Unlike ExcelMaker it has no title, header, footer or column widths, and rows may differ
 * in length. Helpers make text, numeric, formula and hyperlink cells.
 */
package commons.excel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

public class ExcelGenerator {

	public static class SheetData {
		private final String title;
		private final List<String[]> data;

		public SheetData(String title, List<String[]> data) {
			this.title = title;
			this.data = data;
		}
		public String getTitle() {
			return title;
		}
		public List<String[]> getData() {
			return data;
		}

	}
	/**
	 * 生成Excel，每个SheetData对应一个sheet
	 * @param sheetArray
	 * @return
	 * @throws IOException
	 */
	public static byte[] generate(SheetData... sheetArray) throws IOException {
		// The whole workbook is built in memory and serialized to a byte array at the end; sheet
		// titles must be distinct, since POI's createSheet rejects a duplicate name.
		HSSFWorkbook workbook = new HSSFWorkbook();
		for (SheetData sd : sheetArray) {
			HSSFSheet sheet = workbook.createSheet(sd.getTitle());
			// A null or empty data list leaves an empty sheet, and the style is only created when
			// rows exist.
			if (sd.getData() != null && sd.getData().size() > 0) {
				HSSFCellStyle centerStyle = getDataStyle(workbook, false, false);
				int rowNum = 0;
				// Row indexes count from 0 with no header row, so the first array becomes row 0.
				for (String[] row : sd.getData()) {
					insertDataRow(centerStyle, sheet, rowNum++, row);
				}
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		workbook.write(bos);
		return bos.toByteArray();
	}

	private static void insertDataRow(HSSFCellStyle centerStyle, HSSFSheet sheet, int rowNum, String[] rowData) {
		HSSFRow row = sheet.createRow(rowNum);
		// One cell per array element, so short rows just end early; a null element becomes an
		// empty string, as with C1, null, C4 in main where the middle cell is empty text.
		for (int i = 0, len = rowData.length; i < len; i++) {
			createStringCell(toStr(rowData[i], ""), row, i, centerStyle);
		}

	}

	/**
	 * isLeft chooses left rather than centered alignment; isLink gives the blue underlined font
	 * used for hyperlink cells.
	 */
	private static HSSFCellStyle getDataStyle(HSSFWorkbook workbook, boolean isLeft, boolean isLink) {
		HSSFCellStyle style = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setFontName("微软雅黑");
		if (isLink) {
			font.setColor(HSSFColor.BLUE.index);
			font.setUnderline(HSSFFont.U_SINGLE);
		} else {
			font.setColor(HSSFColor.BLACK.index);
		}
		font.setFontHeightInPoints((short) 10);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
		style.setFont(font);
		style.setAlignment(isLeft ? HSSFCellStyle.ALIGN_LEFT : HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		return style;
	}

	/**
	 * 转成String
	 * 
	 * @param obj
	 * @param defVal
	 * @return
	 */
	public static String toStr(Object obj, String defVal) {
		// Null-safe toString; insertDataRow passes an empty string as the default.
		return obj != null ? obj.toString() : defVal;
	}

	/**
	 * 转成double
	 * 
	 * @param obj
	 * @param defVal
	 * @return
	 */
	public static double toDouble(BigDecimal obj, double defVal) {
		// Null-safe BigDecimal conversion, e.g. null with defVal 0 gives 0.0.
		return obj != null ? obj.doubleValue() : defVal;
	}

	// 以下为创建单元格的工具方法
	private static HSSFCell createLinkCell(String val, String url, HSSFRow row, int index, HSSFCellStyle style) {
		// Shows val as text and attaches a URL hyperlink whose address is url.
		HSSFCell cell = row.createCell(index);
		cell.setCellStyle(style);
		HSSFRichTextString text = new HSSFRichTextString(val);
		cell.setCellValue(text);
		HSSFHyperlink hyperlink = new HSSFHyperlink(HSSFHyperlink.LINK_URL);
		hyperlink.setAddress(url);
		cell.setHyperlink(hyperlink);
		return cell;
	}

	private static HSSFCell createStringCell(String val, HSSFRow row, int index, HSSFCellStyle style) {
		HSSFCell cell = row.createCell(index);
		cell.setCellStyle(style);
		HSSFRichTextString text = new HSSFRichTextString(val);
		cell.setCellValue(text);
		return cell;
	}

	/**
	 * Stores a numeric value, whereas createStringCell always stores text.
	 */
	private static HSSFCell createNumCell(double val, HSSFRow row, int index, HSSFCellStyle style) {
		HSSFCell cell = row.createCell(index);

		cell.setCellStyle(style);
		cell.setCellValue(val);

		return cell;
	}

	/**
	 * formula is stored as a cell formula rather than as a text value.
	 */
	private static HSSFCell createFormulaCell(String formula, HSSFRow row, int index, HSSFCellStyle style) {
		HSSFCell cell = row.createCell(index);
		cell.setCellStyle(style);
		cell.setCellFormula(formula);
		return cell;
	}

	/**
	 * Builds two sheets with uneven rows, a null value and an embedded newline, and writes the
	 * bytes to a local file.
	 */
	public static void main(String[] args) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		
		rows.add(new String[]{"标题1", "标题2\n换行了", "标题3"});			
		rows.add(new String[]{"A1", "A2" });
		rows.add(new String[]{"B1", "B2", "B3", "B4" });
		rows.add(new String[]{"C1", null, "C4" });
		
		SheetData sd1 = new SheetData("这是sheet1", rows);
		
		List<String[]> rows2 = new ArrayList<String[]>();		
		rows2.add(new String[]{"标题1", "标题2", "标题3"});			
		rows2.add(new String[]{"A1", "A2" });
		
		SheetData sd2 = new SheetData("这是sheet2", rows2);
		
		byte[] data = generate(sd1, sd2);
		
		FileOutputStream fos = new FileOutputStream("d:/ttt.xls");
		fos.write(data);
		fos.close();
	}
}
