/*
 * Starts a Spring context from commons/hibernate/test-context.xml and drives DBService against the
 * test database. Dept and Emp take their ids from TablePrimaryKeyGenerator, and Emp names its own
 * key row with @PKTable. Writes go through service directly and are expected to commit on their
 * own, while reads and queries run inside a TransactionTemplate. The paging test sends a mock
 * request through a real PagerFilter so that PageQuery finds the request's Pager.
 */
package commons.hibernate;

import static org.junit.Assert.*;

import commons.TestDB;
import commons.db.DBUtil;
import commons.db.Pager;
import commons.spring.ApplicationContextUtil;
import commons.tags.PagerFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DBServiceTest {

	/**
	 * The HQL below refers to this entity as Dept.
	 */
	@Entity(name = "Dept")
	@Table(name = "t_dept")
	public static class Dept {
		private Long id;
		private String name;

		public Dept() {
		}

		Dept(Long id, String name) {
			this.id = id;
			this.name = name;
		}

		@Id
		@GeneratedValue(generator = "tablePk")
		@GenericGenerator(name = "tablePk", strategy = "commons.hibernate.TablePrimaryKeyGenerator")
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	@Entity(name = "Emp")
	@Table(name = "t_emp")
	@PKTable("emp_pk")
	public static class Emp {
		private Long id;
		private Dept dept;

		@Id
		@GeneratedValue(generator = "tablePk")
		@GenericGenerator(name = "tablePk", strategy = "commons.hibernate.TablePrimaryKeyGenerator")
		public Long getId() { return id; }
		public void setId(Long id) { this.id = id; }
		/**
		 * EmptyPropertyClear inspects this association: a Dept with a null id here is cleared
		 * before save.
		 */
		@ManyToOne
		public Dept getDept() { return dept; }
		public void setDept(Dept dept) { this.dept = dept; }
	}

	static ClassPathXmlApplicationContext ctx;
	static DBService service;
	static TransactionTemplate tx;

	@BeforeClass
	public static void startContext() throws Exception {
		DBUtil db = TestDB.open();
		// hb_pk_conf is dropped before the context starts, so no key rows remain from an earlier
		// run.
		db.createOperator("drop table if exists hb_pk_conf").update();
		db.close();
		ctx = new ClassPathXmlApplicationContext("commons/hibernate/test-context.xml");
		service = (DBService) ctx.getBean("dbService");
		// Reads run in this template so that service has a transaction and current session to
		// query in.
		tx = new TransactionTemplate(ctx.getBean(PlatformTransactionManager.class));
	}

	private static long count(String hql) {
		return tx.execute(s -> (Long) service.createQuery(hql).uniqueResult());
	}

	@Test
	public void savesUpdatesAndDeletesSeveralEntities() {
		Dept a = new Dept(null, "a"), b = new Dept(null, "b");
		// saveObject and saveOrUpdateObject take several entities at once; c is saved by
		// saveOrUpdateObject and then deleted, so getObject must find nothing for its id.
		service.saveObject(a, b);
		a.setName("a2");
		service.updateObject(a);
		Dept c = new Dept(null, "c");
		b.setName("b2");
		service.saveOrUpdateObject(b, c);
		service.deleteObject(c);

		assertEquals("a2", tx.execute(s -> ((Dept) service.getObject(Dept.class, a.getId())).getName()));
		assertEquals("b2", tx.execute(s -> ((Dept) service.loadObject(Dept.class, b.getId())).getName()));
		assertNull(tx.execute(s -> service.getObject(Dept.class, c.getId())));
	}

	@Test
	public void logIsSavedInTheSameTransaction() {
		Dept d = new Dept(null, "logged");
		service.saveObject(d);
		long logs = count("select count(*) from DBLog");
		d.setName("logged2");
		// The log overload must store the DBLog along with the update, one more log row.
		service.updateObject(new DBLog("update"), d);
		assertEquals(logs + 1, count("select count(*) from DBLog"));
		try {
			// Dept 1 was never saved, so the delete fails, and the DBLog passed with it must go
			// back too, leaving the count at logs + 1.
			service.deleteObject(new DBLog("delete"), new Dept(1L, "never saved"));
			fail("deleting a missing row");
		} catch (RuntimeException expected) {
		}
		assertEquals(logs + 1, count("select count(*) from DBLog"));
	}

	@Test
	public void blankAssociationIsClearedBeforeSave() {
		Emp e = new Emp();
		// A new Dept has a null id, so its dept is cleared before save; both the object in memory
		// and the stored row must end with no dept.
		e.setDept(new Dept());
		service.saveObject(e);
		assertNull(e.getDept());
		assertNull(tx.execute(s -> ((Emp) service.getObject(Emp.class, e.getId())).getDept()));
	}

	@Test
	public void keysComeFromTheKeyTable() throws Exception {
		Emp e = new Emp();
		service.saveObject(e);
		// An Emp saved without an id draws one from the key table, at least MIN_ID, while a Dept
		// with id 5 preset keeps it.
		assertTrue(e.getId() >= TablePrimaryKeyManager.MIN_ID);
		Dept preset = new Dept(5L, "preset");
		service.saveObject(preset);
		assertEquals(Long.valueOf(5), preset.getId());

		DBUtil db = TestDB.open();
		Object next = db.createOperator("select next_val from hb_pk_conf where table_name='emp_pk'").uniqueQuery();
		db.close();
		// next_val comes back as a String and must already lie past the id just handed out.
		assertTrue(Long.parseLong((String) next) > e.getId());
		assertEquals("t_dept", TableMetaInfoManager.getTableMetaInfo(Dept.class).tableName);
		try {
			// String carries no table annotation, so no meta info can be built for it.
			TableMetaInfoManager.getTableMetaInfo(String.class);
			fail("no table annotation");
		} catch (RuntimeException expected) {
		}
	}

	/** Runs a page query for Dept rows named p* inside a request through PagerFilter. */
	private Object[] page(String currentPage) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("currentPage", currentPage);
		req.setParameter("recordPerPage", "2");
		Object[] out = new Object[2];
		// The FilterChain lambda runs the query in a transaction while PagerFilter holds the
		// request's Pager, so createPageQuery picks it up.
		new PagerFilter().doFilter(req, new MockHttpServletResponse(), (rq, rs) -> tx.execute(s -> {
			PageQuery pq = service.createPageQuery().setHQL("select d.name from Dept d where d.name like :p order by d.name");
			out[0] = pq.setString("p", "p%").list();
			out[1] = pq.getPager();
			return null;
		}));
		return out;
	}

	@Test
	public void pageQueryPagesByTheFilterPager() throws Exception {
		service.saveObject(new Dept(null, "p1"), new Dept(null, "p2"), new Dept(null, "p3"), new Dept(null, "p4"),
				new Dept(null, "p5"));
		// At 2 a page, page 2 of p1 to p5 is p3 and p4: 5 records, 2 on the page, 3 pages; page 9
		// lies past the end and falls back to p1 and p2.
		Object[] res = page("2");
		assertEquals(Arrays.asList("p3", "p4"), res[0]);
		Pager pg = (Pager) res[1];
		assertEquals(5, pg.getRecordCount());
		assertEquals(2, pg.getRecordCountCurrentPage());
		assertEquals(3, pg.getPageCount());
		assertEquals(Arrays.asList("p1", "p2"), page("9")[0]);
		// Once doFilter returns, the thread holds no Pager.
		assertNull(PagerFilter.getPager());
	}

	@Test
	public void pageQueryRunsWithNamedParameters() {
		service.saveObject(new Dept(null, "q1"), new Dept(null, "q2"), new Dept(null, "q2"));
		tx.execute(s -> {
			PageQuery pq = service.createPageQuery();
			// Outside a filtered request the query starts with no Pager, so listAll and listMax
			// run unpaged.
			assertNull(pq.getPager());
			pq.setHQL("select distinct d.name from Dept d where d.name in (:names) order by d.name")
					.setParameterList("names", Arrays.asList("q1", "q2"));
			// distinct folds the three rows into q1 and q2, and listMax(1) keeps only the first.
			assertEquals(Arrays.asList("q1", "q2"), pq.listAll());
			assertEquals(Collections.singletonList("q1"), pq.listMax(1));
			// Once a Pager is set, list pages the query and fills in the record count, 2 distinct
			// names.
			pq.setPager(new Pager());
			pq.list();
			assertEquals(2, pq.getPager().getRecordCount());

			pq = service.createPageQuery().setHQL("select count(*) from Dept d where d.name = :n")
					.setProperties(Collections.singletonMap("n", "q2"));
			assertEquals(2L, pq.uniqueResult());
			// executeUpdate must return the number of renamed rows, the two q2 rows.
			assertEquals(2, service.createPageQuery().setHQL("update Dept set name = :to where name = :from")
					.setString("to", "q3").setString("from", "q2").executeUpdate());
			return null;
		});
	}

	@Test
	public void contextUtilServesTheCallerBeans() {
		assertSame(service, ApplicationContextUtil.getBean("dbService"));
		assertSame(ctx.getBean("sessionFactory"), ApplicationContextUtil.getSessionFactory());
		assertSame(ctx.getBean("dataSource"), ApplicationContextUtil.getDataSource());
		// Inside a transaction the current session from ApplicationContextUtil must be the same
		// session the service uses.
		assertTrue(tx.execute(s -> ApplicationContextUtil.getCurrentSession() == service.getSession()));
	}
}
