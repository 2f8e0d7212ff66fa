/*
 * Builds and runs one parameterized SQL statement on a connection handed in by its creator. Named
 * ":name" placeholders are expanded into JDBC "?" markers, and values come from the parameter map
 * filled beforehand. Query rows become beans, bare values or Object arrays. Paging goes through
 * the dialect, which may return an offset that doQuery skips by reading rows. The SQL, parameters
 * and entry class are kept between calls, so each must be set before update or query and stays in
 * effect afterwards.
 */
package commons.db;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBOperator {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Matches a colon followed by word characters, e.g. ":userId" in "where id=:userId"; the map
	 * key is the text after the colon.
	 */
	public static final Pattern KEY_PATTERN = Pattern.compile(":\\w+");
	private final Map<String, Object> paramMap = new HashMap<String, Object>();
	private String sql = null;
	private Connection connection = null;
	/**
	 * When set, each row becomes a new instance filled through DBField setters; when null, rows
	 * are bare values or Object arrays.
	 */
	private Class<?> entryClass = null;
	private final DBDialect dialect;

	DBOperator(final Connection connection, final DBDialect dialect) {
		this.connection = connection;
		this.dialect = dialect;
	}

	DBOperator(final Connection connection, final String sql, final DBDialect dialect) {
		this.connection = connection;
		this.dialect = dialect;
		this.sql = sql;
	}

	public DBOperator setParameter(final String name, final Object value) {
		paramMap.put(name, value);
		return this;
	}

	public DBOperator setParameter(final Map<String, Object> params) {
		if (params != null) {
			paramMap.putAll(params);
		}
		return this;
	}

	public DBOperator setEntry(final Class<?> clazz) {
		this.entryClass = clazz;
		return this;
	}

	public DBOperator setSql(final String sql) {
		this.sql = sql;
		return this;
	}

	public int update() throws SQLException {
		final PreparedStatement ps = this.preparedStatement(sql);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public QueryResult query() throws SQLException {
		return this.doQuery(0, 0, sql);
	}

	public QueryResult query(final int first, final int count) throws SQLException {
		return this.doQuery(first, count, sql);
	}

	/**
	 * Counts all records first, then turns the 1-based page into a row index: page 3 with 10 per
	 * page gives first 20; with 15 records, 15-20 is negative, so first falls back to 0.
	 */
	public QueryResult query(final Pager pg) throws SQLException {
		final int recordCount = queryRecordCount();
		int first = (pg.getCurrentPage() - 1) * pg.getRecordPerPage();
		if ((first < 0) || ((recordCount - first) < 0)) {
			first = 0;
		}
		this.setPagerStat(first, recordCount, pg);
		return this.doQuery(first, pg.getRecordPerPage(), sql);
	}

	/**
	 * Asks for at most one row and returns null when the result is empty.
	 */
	public Object uniqueQuery() throws SQLException {
		final QueryResult res = doQuery(0, 1, sql);
		return (res.getData().size() > 0) ? res.getData().get(0) : null;
	}

	/**
	 * "setUserName" becomes "User_Name": an underscore goes before each inner capital, case is
	 * kept, and the caller lowercases the result. Names shorter than four characters or not
	 * starting with "set" throw.
	 */
	private static final String toDBFieldName(final String setMthName) {
		if ((setMthName == null) || (setMthName.length() < 4) || !setMthName.startsWith("set")) {
			throw new RuntimeException(
					"Method name (" + setMthName + ") is not set****");
		}
		String name = setMthName.substring(3); // strip "set" prefix
		final StringBuilder sb = new StringBuilder();
		final char[] cs = name.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] >= 'A' && cs[i] <= 'Z' && i != 0) {
				sb.append("_");
			}
			sb.append(cs[i]);
		}
		return sb.toString();
	}

	/**
	 * Keys are lowercased so they match the lowercased labels built in doQuery. If two methods
	 * resolve to the same column, the one iterated later replaces the earlier. Returns null
	 * without an entry class.
	 */
	private Map<String, Method> getFieldsMap() {
		if (entryClass == null) {
			return null;
		}
		final Map<String, Method> mp = new HashMap<String, Method>();
		for (final Method mh : entryClass.getDeclaredMethods()) {
			if (mh.isAnnotationPresent(DBField.class)) {
				String v = mh.getAnnotation(DBField.class).value();
				if (v.equals(DBField.AUTO_RESOLVE)) {
					v = DBOperator.toDBFieldName(mh.getName());
				}
				mp.put(v.toLowerCase(), mh);
			}
		}
		return mp;
	}

	private QueryResult doQuery(final int firstRow, final int count, final String querySql) throws SQLException {
		// build sql use dialect
		final DBDialect.SelectSQL ssql = dialect.select(querySql, firstRow, count);
		final int first = ssql.first;
		final PreparedStatement ps = this.preparedStatement(ssql.sql);
		// closing the statement closes its result set too, on the error path as well
		try {
			final ResultSet rs = ps.executeQuery();
			final ResultSetMetaData rsm = rs.getMetaData();
			String column;
			final String[] cols = new String[rsm.getColumnCount()];
			for (int i = 0; i < cols.length; i++) {
				column = rsm.getColumnLabel(i + 1);
				if (column.equals("")) {
					column = rsm.getColumnName(i + 1);
				}

				// Lowercased so that getRowValue lookups hit the keys from getFieldsMap.
				cols[i] = column.toLowerCase();
			}
			final Map<String, Method> setMhMap = this.getFieldsMap();
			final List<Object> res = new ArrayList<Object>();
			// n of 0 means no limit, which is how query() with no paging reads every row. With an
			// offset of 20 and count 10, thirty rows are read and the first twenty are skipped.
			final int n = first + count;
			for (int i = 0; ((n == 0) || (i < n)); i++) {
				if (!rs.next()) {
					break;
				}
				if (i < first) {
					continue;
				}
				res.add(this.getRowValue(rs, cols, setMhMap));
			}
			rs.close();
			return new QueryResult(res, cols);
		} finally {
			ps.close();
		}
	}

	/**
	 * Cuts the SQL at the first " order " (found case-insensitively) and wraps the rest as a
	 * subquery: "select * from t order by id" becomes "select count(0) from (select * from t) as
	 * z_z". The stored SQL itself is trimmed as a side effect.
	 */
	private int queryRecordCount() throws NumberFormatException, SQLException {
		this.checkSQL();
		sql = sql.trim();
		final String lowerSql = sql.toLowerCase();
		int orderIndex = lowerSql.indexOf(" order ");
		String countSql = (orderIndex != -1) ? sql.substring(0, orderIndex) : sql;
		countSql = "select count(0) from (" + countSql + ") as z_z";

		// the count query returns a plain number, so bean mapping is switched off meanwhile
		final Class<?> savedEntryClass=this.entryClass;
		this.entryClass=null;
		try {
			// The count arrives as a single column, so getRowValue returns the bare value; going
			// through String.valueOf parses it whatever numeric type the driver returns.
			return Integer.parseInt(String.valueOf(this.doQuery(0, 1, countSql).getData().get(0)));
		} finally {
			this.entryClass=savedEntryClass;
		}
	}

	/**
	 * With 25 records, 10 per page and first 20: the current page holds 25-20 = 5 records, and
	 * 25/10 rounded up gives 3 pages.
	 */
	private void setPagerStat(final int first, final int count, final Pager pg) {
		pg.setRecordCount(count);
		pg.setRecordCountCurrentPage(pg.getRecordPerPage());
		if (((first + pg.getRecordPerPage()) > count)) {
			pg.setRecordCountCurrentPage(count - first);
		}
		int pages = count / pg.getRecordPerPage();
		if ((count % pg.getRecordPerPage()) != 0) {
			pages++;
		}
		pg.setPageCount(pages);
	}

	/**
	 * Every result column needs a mapped setter, or a RuntimeException is thrown. Runtime
	 * exceptions pass through unchanged, while checked ones are wrapped.
	 */
	private Object getRowValue(final ResultSet rs, final String[] cols, final Map<String, Method> mhMap) {
		try {
			// convert to JavaBean
			if (entryClass != null) {
				final Object row = entryClass.newInstance();
				Method mh;
				Object value;
				for (final String colName : cols) {
					mh = mhMap.get(colName);
					if (mh == null) {
						throw new RuntimeException("Not found " + entryClass.getName()
								+ " mapping Mehtod for DB column '" + colName + "'");
					}
					value = rs.getObject(colName);
					try {
						mh.invoke(row, value);
					} catch (final Exception ex) {
						throw new RuntimeException("Set value \"" + (value != null ? value.getClass() : "null")
								+ "\" to method \"" + mh + "\" error.", ex);
					}
				}
				return row;
			}
			// only one column
			if (cols.length == 1) {
				return rs.getObject(cols[0]);
			}
			// not JavaBean convert to Object array
			final Object[] os = new Object[cols.length];
			for (int j = 0; j < cols.length; j++) {
				os[j] = rs.getObject(cols[j]);
			}
			return os;
		} catch (final Exception ex) {
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			}
			throw new RuntimeException("DB ResultSet convert to JavaBean error.", ex);
		}
	}

	private void checkSQL() {
		if (sql == null) {
			throw new RuntimeException("Not set sql parameter.");
		}
	}

	/**
	 * Each placeholder match is replaced by as many markers as its value has elements, and the
	 * values are appended in match order. For example, ":ids" bound to a three-element array
	 * becomes "?,?,?". A name missing from the map yields "?" bound to null.
	 */
	private PreparedStatement preparedStatement(final String sqlStr) throws SQLException {
		this.checkSQL();
		final StringBuffer sb = new StringBuffer();
		final List<Object> values = new ArrayList<Object>();
		final Matcher m = KEY_PATTERN.matcher(sqlStr);
		Object param;
		while (m.find()) {
			final String key = m.group(0);
			param = this.paramMap.get(key.substring(1));
			m.appendReplacement(sb, this.getFlags(param));
			this.addValues(values, param);
		}
		final String expandedSql = m.appendTail(sb).toString();
		StringBuilder debugParams = null;
		if (this.log.isDebugEnabled()) {
			this.log.debug("SQL [" + expandedSql + "]");
			debugParams = new StringBuilder();
		}
		final PreparedStatement ps = this.connection.prepareStatement(expandedSql);
		Object value;
		for (int i = 0; i < values.size(); i++) {
			value = this.convert(values.get(i));
			if (this.log.isDebugEnabled()) {
				debugParams.append("[").append(value).append("]");
			}
			if (value == null) {
				// Null values are bound with setNull rather than setObject.
				ps.setNull(i + 1, Types.NULL);
			} else {
				ps.setObject(i + 1, value);
			}
		}
		if (this.log.isDebugEnabled() && (debugParams.length() > 0)) {
			this.log.debug("SQL param " + debugParams);
		}
		return ps;
	}

	/**
	 * A java.sql.Date, Time or Timestamp is bound as it is; any other java.util.Date is rebuilt as
	 * java.sql.Timestamp from its milliseconds, so it keeps its time of day.
	 */
	private Object convert(final Object obj) {
		if (obj == null) {
			return obj;
		}
		if ((obj instanceof Date) && !(obj instanceof java.sql.Date) && !(obj instanceof java.sql.Time)
				&& !(obj instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((Date) obj).getTime());
		}
		return obj;
	}

	private String getFlags(final Object param) {
		if (param == null) {
			return "?";
		}
		int n = 1;
		if (param.getClass().isArray()) {
			n = Array.getLength(param);
		}
		if ((param instanceof Collection)) {
			n = ((Collection<?>) param).size();
		}
		if(n==1){
			return "?";
		}
		final StringBuffer sb = new StringBuffer("?");
		for (int i = 1; i < n; i++) {
			sb.append(",?");
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private void addValues(final List<Object> values, final Object param) {
		if (param == null) {
			values.add(null);
			return;
		}
		if (param.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(param); i++){
				values.add(Array.get(param, i));
			}
			return;
		}
		if ((param instanceof Collection<?>)) {
			values.addAll((Collection<Object>) param);
			return;
		}
		values.add(param);
	}
}
