/*
 * Adds a fixed column width to an IdName id-name pair; a null width fails when unboxed.
 */
package commons.excel;

import commons.enums.IdName;

public class ExcelColumn extends IdName {

	protected final int width;
	
	public ExcelColumn(Integer id, String name, Integer width) {
		super(id, name);
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	
}
