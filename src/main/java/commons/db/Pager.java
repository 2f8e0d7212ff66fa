/*
 * Paging state: the caller sets the 1-based current page and the rows a page; a paged query
 * fills in the record count, the rows on the current page and the page count.
 */
package commons.db;

public class Pager {
	private int currentPage = 1;
	private int recordPerPage = 10;
	private int recordCount = 0;
	private int recordCountCurrentPage = 0;
	private int pageCount = 0;

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getRecordPerPage() {
		return recordPerPage;
	}

	public void setRecordPerPage(int recordPerPage) {
		this.recordPerPage = recordPerPage;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getRecordCountCurrentPage() {
		return recordCountCurrentPage;
	}

	public void setRecordCountCurrentPage(int recordCountCurrentPage) {
		this.recordCountCurrentPage = recordCountCurrentPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
}
