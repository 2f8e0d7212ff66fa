/*
 * Turns a select into its paged form for one database. The returned SelectSQL carries the SQL to
 * run and the number of leading rows DBOperator must still skip itself (0 when the SQL pages).
 */
package commons.db;

public interface DBDialect {

	SelectSQL select(String sql, int first, int count);

	public static class SelectSQL {
		public final String sql;
		public final int first;

		public SelectSQL(String sql, int first) {
			this.sql = sql;
			this.first = first;
		}
	}
}
