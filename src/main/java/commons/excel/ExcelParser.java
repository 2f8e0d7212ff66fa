/*
 * Reads the first sheet of an Excel workbook into a list of string arrays, one per existing row,
 * and turns each cell into a string through getValue, whether it holds a date, number, formula or
 * text. The stream is buffered first, so the XLSX reader can be tried and the older XLS reader
 * used if it fails. normal then cuts or pads every row to the width of a chosen header row.
 */
package commons.excel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.xwork.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 文件 内容解析
 */
public class ExcelParser {
	public static List<String[]> parse(InputStream is) throws IOException {
		Workbook workbook = null;
		// The whole stream is copied into memory so that the bytes can be read a second time if
		// XSSF parsing fails.
		byte[] bytes = IOUtils.toByteArray(is);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
		try {
			workbook = new XSSFWorkbook(byteStream);
		} catch (Exception ex) {
			// Rewinds to the start of the buffer because the failed XSSF attempt may have consumed
			// part of it.
			byteStream.reset();
			workbook = new HSSFWorkbook(byteStream);
		}
		// Read the Sheet
		Sheet sheet = workbook.getSheetAt(0);
		if (sheet == null) {
			return null;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Read the Row
		List<String[]> res = new ArrayList<String[]>();
		for (int rowNum = 0;rowNum <= sheet.getLastRowNum(); rowNum++) {
			Row row = sheet.getRow(rowNum);
			if (row != null) {
				// getLastCellNum is one past the last cell index, so the array covers every
				// position up to it. Absent cells stay null and absent rows are skipped, so list
				// indices need not match sheet row numbers.
				String[] rowStr = new String[row.getLastCellNum()];
				for (int cellNum = 0; cellNum < rowStr.length; cellNum++) {
					Cell cell = row.getCell(cellNum);
					if (cell != null) {
						rowStr[cellNum] = getValue(cell, dateFormat);
					}
				}
				res.add(rowStr);
			}
		}
		return res;
	}
	
	public static String getValue(Cell cell, SimpleDateFormat dateFormat) {
		if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			if (HSSFDateUtil.isCellDateFormatted(cell)) {
				String str = dateFormat.format(cell.getDateCellValue());
				// A value at midnight drops its 9-character " 00:00:00" suffix, leaving only the
				// date.
				if (str.endsWith(" 00:00:00")) {
					return str.substring(0, str.length() - 9);
				} else {
					return str;
				}
			} else {
				// Trailing fraction zeros are removed, so 12.50 prints as "12.5" and 3.0 as "3".
				return removeEndZero(BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString());
			}
		} else if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
			cell.setCellType(Cell.CELL_TYPE_NUMERIC);
			return removeEndZero(BigDecimal.valueOf(cell.getNumericCellValue()).toPlainString());
		} else {
			return cell.getStringCellValue() != null ? cell.getStringCellValue().trim() : "";
		}
	}

	private static String removeEndZero(String val) {
		if (val.indexOf(".") == -1) {
			return val;
		} else {
			while (val.endsWith("0")) {
				val = val.substring(0, val.length() - 1);
			}
			if (val.endsWith(".")) {
				val = val.substring(0, val.length() - 1);
			}
			return val;
		}
	}
	
	/**
	 * Counts the leading non-blank cells of the row at normalIndex, then copies every row to
	 * exactly that width. For example, header ["a","b","","d"] gives width 2, so longer rows are
	 * cut and shorter ones are padded with "".
	 */
	public static ArrayList<String[]> normal(List<String[]> excelData, int normalIndex) {
		int count = 0;
		for (String cell : excelData.get(normalIndex)) {
			if (StringUtils.isBlank(cell)) {
				break;
			} else {
				count ++;
			}
		}
		ArrayList<String[]> res = new ArrayList<String[]>();
		for (String[] row : excelData) {
			String[] newRow = new String[count];
			for (int i = 0; i < newRow.length; i ++) {
				newRow[i] = i < row.length ? row[i] : "";
			}
			res.add(newRow);
		}
		return res;
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		List<String[]> rows = parse(new FileInputStream("d:/111.xlsx"));
		for (String[] row : rows) {
			for (String value : row) {
				System.out.print(value + ",");
			}
			System.out.println("");
		}
	}
}
