/*
 * Supplies ExcelMaker with the sheet array passed to its constructor, returning that same array
 * reference.
 */
package commons.excel;

public class DefaultExcelDataProvider extends ExcelDataProvider {

	protected ExcelSheet[] excelSheetArray;
	
	public DefaultExcelDataProvider(ExcelSheet... excelSheetArray) {
		this.excelSheetArray = excelSheetArray;
	}
	
	@Override
	public ExcelSheet[] getExcelSheetArray() {
		return excelSheetArray;
	}

}
