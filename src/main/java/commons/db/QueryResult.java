/*
 * The rows of one DBOperator query, each a bean, a bare value or an Object array, with the
 * lowercased column labels of the result set.
 */
package commons.db;

import java.util.List;

public class QueryResult {
	private final List<Object> data;
	private final String[] columns;

	public QueryResult(List<Object> data, String[] columns) {
		this.data = data;
		this.columns = columns;
	}

	public List<Object> getData() {
		return data;
	}

	public String[] getColumns() {
		return columns;
	}
}
