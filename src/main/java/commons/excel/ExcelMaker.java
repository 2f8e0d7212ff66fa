/*
 * Renders an ExcelDataProvider into .xls bytes. For each sheet, make writes an optional merged
 * title row, a column-header row that also sets column widths, the data rows, then an optional
 * footer row, advancing one row counter so each part lands directly below the last. Each sheet's
 * column list drives alignment and number handling for data and footer cells, and row heights come
 * from the provider. Any failure is rethrown as an unchecked RuntimeException.
 */
package commons.excel;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.xwork.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.util.CellRangeAddress;

import commons.excel.ExcelDataProvider.Align;
import commons.excel.ExcelDataProvider.ExcelSheet;
import commons.excel.ExcelDataProvider.TableColumn;

/**
 * 根据数据源生成Excel
 */
public class ExcelMaker {

	/**
	 * 生成Excel
	 * @param dp
	 * @return
	 */
	public static byte[] make(ExcelDataProvider dp) {
		// A null sheet array still writes a workbook, just with no sheets.
		try {
			HSSFWorkbook workbook = new HSSFWorkbook();
			ExcelSheet[] esArray = dp.getExcelSheetArray();
			if (esArray != null) {
				for (ExcelSheet es : esArray) {
					HSSFSheet sheet = workbook.createSheet(es.getSheetTitle());
					
					// Row layout example: with a title, two data rows and a footer, rows are title
					// 0, header 1, data 2 and 3, footer 4; with a blank title the header moves to
					// row 0.
					int rowNum = 0;
					if (StringUtils.isNotBlank(es.getTableTitle())) {
						insertTitleRow(workbook, sheet, rowNum++, es, dp);
					}
					
					// The header row is always created, even when the column list is null and the
					// row stays empty.
					insertColTitleRow(workbook, sheet, rowNum++, es, dp);
					
					if (es.getDataList() != null && es.getDataList().size() > 0) {
						// Three styles are made once per sheet and shared by all its data cells
						// instead of one style per cell.
						HSSFCellStyle centerStyle = getDataStyle(workbook, Align.CENTER);
						HSSFCellStyle leftStyle = getDataStyle(workbook, Align.LEFT);
						HSSFCellStyle rightStyle = getDataStyle(workbook, Align.RIGHT);
						for (String[] row : es.getDataList()) {
							insertDataRow(centerStyle, leftStyle, rightStyle, sheet, es.getDataColumn(), rowNum++, row, dp.getDataHeight());
						}
					}
					// The footer follows the same per-column alignment and number rules as data
					// rows, but with bold, borderless footer styles and the footer height.
					if (es.getTableFooter() != null) {
						HSSFCellStyle centerStyle = getFooterStyle(workbook, Align.CENTER);
						HSSFCellStyle leftStyle = getFooterStyle(workbook, Align.LEFT);
						HSSFCellStyle rightStyle = getFooterStyle(workbook, Align.RIGHT);
						insertDataRow(centerStyle, leftStyle, rightStyle, sheet, es.getDataColumn(), rowNum++, es.getTableFooter(), dp.getFooterHeight());
					}
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			workbook.write(bos);
			return bos.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each cell takes the style of its column's alignment, LEFT when the column has no definition.
	 * Example with columns CENTER and RIGHT, both non-numeric: the row 王五3, 40, abc gives centered
	 * text, right-aligned text 40 and left-aligned text abc.
	 */
	private static void insertDataRow(HSSFCellStyle center, HSSFCellStyle left, HSSFCellStyle right, HSSFSheet sheet, List<TableColumn> colLs, int rowNum, String[] rowData, short rowHeight) {
		HSSFRow row = sheet.createRow(rowNum);
		row.setHeight(rowHeight);
		for (int i = 0, len = rowData.length; i < len; i++) {
			HSSFCellStyle style = left;
			if (colLs.size() > i) {
				Align ali = colLs.get(i).align;
				if (ali.equals(Align.CENTER)) {
					style = center;
				} else if (ali.equals(Align.RIGHT)) {
					style = right;
				}
			}
			// 超出列定义的单元格按文本处理
			if (colLs.size() > i && colLs.get(i).isNum) {
				createNumCell(rowData[i], row, i, style);
			} else {
				// A null value becomes an empty text cell.
				createStringCell(rowData[i] == null ? "" : rowData[i], row, i, style);
			}
		}
		
	}

	private static void insertTitleRow(HSSFWorkbook workbook, HSSFSheet sheet, int rowNum, ExcelSheet es, ExcelDataProvider dp) {
		HSSFRow titleRow = sheet.createRow(rowNum);
		titleRow.setHeight(dp.getTitleHeight());
		HSSFCellStyle titleStyle = getTitleStyle(workbook);
		createStringCell(es.getTableTitle(), titleRow, 0, titleStyle);
		// The merge is fixed to row 0, which matches because make only inserts the title as the
		// first row; it spans one cell per defined column, so two columns merge A1:B1.
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, es.getDataColumn().size() - 1));
		
	}
	private static void insertColTitleRow(HSSFWorkbook workbook, HSSFSheet sheet, int rowNum, ExcelSheet es, ExcelDataProvider dp) {
		HSSFCellStyle titleStyle = getColTitleStyle(workbook);
		HSSFRow titleRow = sheet.createRow(rowNum);
		// Height is set before the null check, so a sheet without columns still gets a sized,
		// empty header row.
		titleRow.setHeight(dp.getDataTitleHeight());
		
		List<TableColumn> ecls = es.getDataColumn();
		if (ecls == null) {
			return;
		}
		for (int i = 0;i < ecls.size(); i ++) {
			TableColumn tc = ecls.get(i);
			HSSFCell cell = titleRow.createCell(i);
			cell.setCellStyle(titleStyle);
			HSSFRichTextString text = new HSSFRichTextString(tc.title);
			cell.setCellValue(text);
			// Widths apply to whole sheet columns and are set only here, while writing the header
			// row.
			sheet.setColumnWidth(i, tc.width);
		}
	}
	
	private static HSSFCell createStringCell(String val, HSSFRow row, int index, HSSFCellStyle style) {
		HSSFCell cell = row.createCell(index);
		cell.setCellStyle(style);
		HSSFRichTextString text = new HSSFRichTextString(val);
		cell.setCellValue(text);
		return cell;
	}
	
	/**
	 * Parses the text as a double; if parsing fails, null included, the cell keeps its style but
	 * no value. Example: 40 is stored as 40.0 and, with the 0.00 format, shows as 40.00.
	 */
	private static HSSFCell createNumCell(String val, HSSFRow row, int index, HSSFCellStyle style) {
		HSSFCell cell = row.createCell(index);
		cell.setCellStyle(style);
		try {
			cell.setCellValue(Double.parseDouble(val));
		}catch (Exception e) {
		}
		
		return cell;
	}

	/**
	 * 表头style
	 * @param workbook
	 * @return
	 */
	private static HSSFCellStyle getTitleStyle(HSSFWorkbook workbook) {
		// Bold 20 pt font for the merged table title, on a solid white fill without borders.
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillForegroundColor(HSSFColor.WHITE.index);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		HSSFFont font = workbook.createFont();
		font.setFontName("微软雅黑");
		font.setColor(HSSFColor.BLACK.index);
		font.setFontHeightInPoints((short) 20);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}

	private static HSSFCellStyle getColTitleStyle(HSSFWorkbook workbook) {
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		style.setBorderRight(HSSFCellStyle.BORDER_THIN);
		style.setBorderTop(HSSFCellStyle.BORDER_THIN);
		style.setAlignment(HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		// The 0.00 format only affects numeric cells; header cells hold text.
		style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
		HSSFFont font = workbook.createFont();
		font.setFontName("微软雅黑");
		font.setColor(HSSFColor.BLACK.index);
		font.setFontHeightInPoints((short) 12);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}
	
	private static HSSFCellStyle getDataStyle(HSSFWorkbook workbook, Align align) {
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillForegroundColor(HSSFColor.WHITE.index);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		style.setBorderBottom(HSSFCellStyle.BORDER_THIN);
		style.setBorderLeft(HSSFCellStyle.BORDER_THIN);
		style.setBorderRight(HSSFCellStyle.BORDER_THIN);
		style.setBorderTop(HSSFCellStyle.BORDER_THIN);
		// The 0.00 format applies to number cells from createNumCell; text cells show their text
		// unchanged.
		style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
		// LEFT and RIGHT map directly; any other value, that is CENTER, becomes centered.
		style.setAlignment(align.equals(Align.LEFT) ? HSSFCellStyle.ALIGN_LEFT : align.equals(Align.RIGHT) ? HSSFCellStyle.ALIGN_RIGHT : HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		HSSFFont font = workbook.createFont();
		font.setFontName("微软雅黑");
		font.setColor(HSSFColor.BLACK.index);
		font.setFontHeightInPoints((short) 11);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_NORMAL);
		style.setFont(font);
		return style;
	}
	/**
	 * 汇总行Style
	 * @param workbook
	 * @param align
	 * @return
	 */
	private static HSSFCellStyle getFooterStyle(HSSFWorkbook workbook, Align align) {
		// Same fill, number format and alignment mapping as the data style, but with no borders
		// and a bold 12 pt font.
		HSSFCellStyle style = workbook.createCellStyle();
		style.setFillForegroundColor(HSSFColor.WHITE.index);
		style.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
		style.setAlignment(align.equals(Align.LEFT) ? HSSFCellStyle.ALIGN_LEFT : align.equals(Align.RIGHT) ? HSSFCellStyle.ALIGN_RIGHT : HSSFCellStyle.ALIGN_CENTER);
		style.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
		style.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
		HSSFFont font = workbook.createFont();
		font.setFontName("微软雅黑");
		font.setColor(HSSFColor.BLACK.index);
		font.setFontHeightInPoints((short) 12);
		font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
		style.setFont(font);
		return style;
	}
	
	// 测试生成
	public static void testGen() throws IOException {
		// Returns one ExcelSheet object three times, so its index carries across sheets: make
		// reads the title first, naming the sheets 测试Sheet0, 1 and 2, while the data rows read the
		// already incremented index, giving 张山1, 2 and 3. The third data row's extra value beyond
		// the two columns is written as left-aligned text.
		ExcelDataProvider dp = new ExcelDataProvider(){
		
			@Override
			public ExcelSheet[] getExcelSheetArray() {
				ExcelSheet es = new ExcelSheet(){
					private int index = 0;
					public String getSheetTitle() {
						return "测试Sheet" + index++;
					}
					public String getTableTitle() {
						return null;
					}
					public List<TableColumn> getDataColumn() {
						List<TableColumn> res = new ArrayList<TableColumn>();
						res.add(new TableColumn(Align.CENTER, "姓名", 5000));
						res.add(new TableColumn(Align.RIGHT, "年龄", 6000));
						return res;
					}
					public List<String[]> getDataList() {
						List<String[]> res = new ArrayList<String[]>();
						res.add(new String[]{"张山" + index, "20"});
						res.add(new String[]{"李四" + index, "30"});
						res.add(new String[]{"王五" + index, "40","abc"});
						return res;
					}
					public String[] getTableFooter() {
						return null;
					}};
				return new ExcelSheet[]{es, es, es};				
			}
		};

		FileOutputStream fos = new FileOutputStream("d:\\t1.xls");
		try {
			fos.write(make(dp));
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Runs testGen and prints a message once the file is written.
	 */
	public static void main(String[] args) throws IOException {
		testGen();
		System.out.println("success");
	}
}
