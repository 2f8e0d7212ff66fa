/*
 * Defines what ExcelMaker reads: subclasses return the sheets, and the protected height fields,
 * which subclasses may change, set the heights of title, column-header, data and footer rows.
 */
package commons.excel;

import java.util.List;

/**
 * Excel制作数据源，创建一个Excel可以多个Sheet,每个Sheet有表头，列头，内容，脚注四部分
 */
public abstract class ExcelDataProvider {
	
	public static enum Align {
		LEFT,
		RIGHT,
		CENTER;
	}
	
	public static interface ExcelSheet {
		String getSheetTitle();
		String getTableTitle();
		List<TableColumn> getDataColumn();
		List<String[]> getDataList();
		String[] getTableFooter();
	}
	
	/**
	 * Row heights are in twentieths of a point: 900 is 45 pt and 450 is 22.5 pt.
	 */
	protected short titleHeight = 900;
	
	protected short dataTitleHeight = 450;
	
	protected short dataHeight = 450;
	
	protected short footerHeight = 450;
	
	public abstract ExcelSheet[] getExcelSheetArray();

	public short getTitleHeight() {
		return titleHeight;
	}

	public short getDataTitleHeight() {
		return dataTitleHeight;
	}

	public short getDataHeight() {
		return dataHeight;
	}

	public short getFooterHeight() {
		return footerHeight;
	}
	
	public static class TableColumn {
		public final Align align;
		public final String title;
		/**
		 * Passed to setColumnWidth, in 1/256 of a character width; 5000 is about 19.5 characters.
		 */
		public final int width;
		/**
		 * When true, ExcelMaker writes this column's cells as numbers.
		 */
		public boolean isNum = false;
		public TableColumn(Align align, String title, int width) {
			super();
			this.align = align;
			this.title = title;
			this.width = width;
		}
		public TableColumn(Align align, String title, int width, boolean isNum) {
			super();
			this.align = align;
			this.title = title;
			this.width = width;
			this.isNum = isNum;
		}
	}
	
}
