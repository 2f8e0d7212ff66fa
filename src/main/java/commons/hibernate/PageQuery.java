/*
 * Builds and runs one HQL query. setHQL stores the text and the typed setters queue named
 * parameters as Param entries. Each run method creates a fresh Query from the session, binds every
 * queued parameter plus an optional property map, and then executes it. When a Pager is set,
 * list() first runs a derived count query, clamps the start row, fills in the pager's totals and
 * fetches one page. setHQL and the setters must be called before any run method.
 */
package commons.hibernate;

import commons.db.Pager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageQuery {
	/**
	 * Tags each queued parameter so that Param.doSet picks the matching Query setter.
	 */
	public static enum Type { Long, Integer, String, Character, Date , Bigdecimal, Collection, Array, Timestamp };
	private static Logger log = LoggerFactory.getLogger(PageQuery.class);

	protected SessionFactory sessionFactory = null;
	protected Session session = null;
	private List<Param> params = null;
	private Map properties = null;

	private String hql = null;
	
	private Pager pageVariable = null;


	public PageQuery() {
		params = new ArrayList<Param>();
	}
	
	public PageQuery(Session sess) {
		params = new ArrayList<Param>();
		session = sess;
	}
	
	public Pager getPager() {
		return pageVariable;
	}

	public PageQuery setPager(Pager pageVariable) {
		this.pageVariable = pageVariable;
		return this;
	}
	


	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public PageQuery setHQL(String hql) {
		this.hql = hql;
		return this;
	}

	public PageQuery setHQL(StringBuilder hqlSb) {
		this.hql = hqlSb.toString();
		return this;
	}
	
	public PageQuery setParam(String name, Object value, Type type){
		params.add(new Param(name, value, type));
		return this;
	}
	
	/**
	 * @return Hibernate Session
	 */
	private Session getSession() {
		// A session set explicitly wins; otherwise the factory's current session is used.
		return session != null ? session : sessionFactory.getCurrentSession();
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public List<?> listAll() {
		Query query = getSession().createQuery(this.hql);
		setParameters(query);

		return query.list();
	}

	public List<?> listMax(int max) {
		Query query = getSession().createQuery(this.hql);
		setParameters(query);
		return query.setMaxResults(max).list();
	}

	public Object uniqueResult() {
		Query query = getSession().createQuery(this.hql);
		setParameters(query);
		return query.setMaxResults(1).uniqueResult();
	}
	
	public int executeUpdate(){
		Query query = getSession().createQuery(this.hql);
		setParameters(query);
		return query.executeUpdate();
	}

	public List<?> list() {
		Query query = getSession().createQuery(this.hql);
		setParameters(query);
		if (this.pageVariable != null) {
			int count = mathRowsCount();
			// When paging finds no rows, the method returns null rather than an empty list, and
			// the pager totals are left untouched.
			if (count < 1)
				return null;

			// Pages are 1-based: page 3 with 20 per page starts at row 40. A start before 0 or
			// past the count falls back to row 0.
			int first = (this.pageVariable.getCurrentPage() - 1)
					* this.pageVariable.getRecordPerPage();

			if (first < 0 || (count - first) < 0)
				first = 0;

			// 更新分頁變量
			mathPageVar(first, count);

			// 資料抓取
			query.setFirstResult(first);
			query.setMaxResults(this.pageVariable.getRecordPerPage());
		}
		return query.list();
	}
	
	
	/**
	 * Fills in the pager totals from the count. With 45 rows, 20 per page and a first row of 40,
	 * this page holds 5 rows and there are 3 pages.
	 */
	private void mathPageVar(int first, int count) {
		this.pageVariable.setRecordCount(count);
		// ※設置本頁筆數為每頁筆數
		this.pageVariable.setRecordCountCurrentPage(this.pageVariable
				.getRecordPerPage());
		// ※當剩餘筆數相對於本頁達不到一頁筆數時，則設置本頁筆數為剩餘筆數
		if ((first + this.pageVariable.getRecordPerPage()) > count)
			this.pageVariable.setRecordCountCurrentPage(count - first);

		// ※設置總頁數
		int pages = (count / this.pageVariable.getRecordPerPage());
		if ((count % this.pageVariable.getRecordPerPage()) != 0)
			pages++;
		this.pageVariable.setPageCount(pages);
	}

	/**
	 * Derives the count HQL by replacing the select list with count(*) or count(distinct ...) and
	 * cutting off a trailing order clause. For example, "select distinct u.name from User u order
	 * by u.name" becomes "select count(distinct u.name) from User u". The stored HQL is also
	 * trimmed.
	 */
	protected int mathRowsCount() {
		hql = hql.trim();
		String countHql = hql.toLowerCase();
		String fields = "*";
		int fromIndex = countHql.indexOf("from ");
		if (fromIndex != 0) {
			fromIndex = countHql.indexOf(" from ");
			// The text between the leading six-character select keyword and " from " is kept only
			// when it starts with distinct.
			fields = hql.substring(6, fromIndex).trim();
			fields = fields.toLowerCase().startsWith("distinct ") ? fields : "*";
		}
		// An order clause found before the first closing parenthesis is treated as part of a
		// subquery, so the text is then kept to its end.
		int orderIndex = countHql.indexOf(" order ", fromIndex);
		int parenIndex = countHql.indexOf(")");
		//判断order后面是否还有属于同级查询的括号
		if (orderIndex < 0 || orderIndex < parenIndex) {
			orderIndex = countHql.length();
		}

		countHql = "select count(" + fields + ") " + hql.substring(fromIndex, orderIndex);

		if (log.isDebugEnabled())
			log.debug("[ Count Hql ] " + countHql);
		Query query = getSession().createQuery(countHql);
		setParameters(query);

		Object total = query.setMaxResults(1).uniqueResult();

		// The count may come back as Long or Integer, so it is read through its string form.
		return total != null ? Integer.parseInt(total.toString()) : 0;
	}

	private void setParameters(Query q) {
		for (Param pm : params) {
			pm.doSet(q);
		}

		// The property map is applied after the named parameters and binds named parameters from
		// the matching map keys.
		if(this.properties != null){
			q.setProperties(this.properties);
		}
	}

	public PageQuery setString(String name, String value) {
		return setParam(name, value, Type.String);
	}

	public PageQuery setCharacter(String name, char value) {
		return setParam(name, value, Type.Character);
	}

	public PageQuery setLong(String name, Long value) {
		return setParam(name, value, Type.Long);
	}
	
	public PageQuery setInteger(String name, int value) {
		return setParam(name, value, Type.Integer);
	}

	public PageQuery setBigDecimal(String name, BigDecimal value) {
		return setParam(name, value, Type.Bigdecimal);
	}

	public PageQuery setDate(String name, Date value) {
		return setParam(name, value, Type.Date);
	}

	public PageQuery setTimestamp(String name, Date value) {
		return setParam(name, value, Type.Timestamp);
	}

	public PageQuery setParameterList(String name, Collection<?> value) {
		return setParam(name, value, Type.Collection);
	}

	public PageQuery setParameterList(String name, Object[] value) {
		return setParam(name, value, Type.Array);
	}

	public PageQuery setProperties(Map properties){
		this.properties = properties;
		return this;
	}
	
	/**
	 * Removes only the first parameter with this name; the break ends the iteration right after
	 * the removal.
	 */
	public PageQuery removeParameter(String name){
		for(Iterator<Param> iterator = params.iterator();iterator.hasNext();){
			Param param = iterator.next();
			if(param.name.equals(name)){
				params.remove(param);
				break;
			}
		}
		return this;
	}
	
	class Param {
		private String name = null;
		private Object value = null;
		private Type type = null;

		public Param(String name, Object value, Type type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}

		/**
		 * Dispatches on the tag and casts the stored value to the type the setter expects, so a
		 * mismatched value throws ClassCastException.
		 */
		public void doSet(Query query) {
			if ( type.ordinal() == Type.String.ordinal() )
				query.setString(name, (String) value);
			else if ( type.ordinal() == Type.Character.ordinal() )
				query.setCharacter(name, ((Character) value).charValue());
			else if ( type.ordinal() == Type.Integer.ordinal() )
				query.setInteger(name, ((Integer) value).intValue());
			else if ( type.ordinal() == Type.Bigdecimal.ordinal() )
				query.setBigDecimal(name, (BigDecimal) value);
			else if ( type.ordinal() == Type.Array.ordinal() )
				query.setParameterList(name, (Object[]) value);
			else if ( type.ordinal() == Type.Collection.ordinal() )
				query.setParameterList(name, (Collection) value);
			else if ( type.ordinal() == Type.Long.ordinal() )
				query.setLong(name, ((Long) value).longValue());
			else if ( type.ordinal() == Type.Date.ordinal() )
				query.setDate(name, (Date) value);
			else if ( type.ordinal() == Type.Timestamp.ordinal() ) {
				query.setTimestamp(name, (Date) value);
			}
		}
	}
}
