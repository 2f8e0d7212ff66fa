/*
 * Pages a MySQL select by appending "limit first,count" when count is positive.
 */
package commons.db;

public class DBDialectMySQL implements DBDialect{

	public SelectSQL select(String sql, int first, int count) {
		String resSql=sql+(count>0?" limit "+first+","+count:"");
		return new SelectSQL(resSql, 0);
	}

}
