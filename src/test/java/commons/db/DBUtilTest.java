/*
 * Runs DBUtil and DBOperator against a fresh t_row table of 25 rows, ids 1 to 25 named u1 to u25,
 * with the MySQL dialect. The tests cover named parameters, including array and list expansion,
 * mapping rows to beans through @DBField setters, paging by first and count and by a Pager, Date
 * parameters, transactions, and the errors for an unmapped column and for missing SQL.
 */
package commons.db;

import static org.junit.Assert.*;

import commons.TestDB;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBUtilTest {

	public static class Row {
		Integer id;
		String userName;

		@DBField("id")
		public void setIdentity(Integer id) {
			this.id = id;
		}

		@DBField
		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	private DBUtil db;

	@Before
	public void setUp() throws SQLException {
		db = TestDB.open();
		db.setDialect("MySQL");
		db.createOperator("drop table if exists t_row").update();
		db.createOperator("create table t_row(id int primary key, user_name varchar(20))").update();
		// One operator serves all 25 inserts, each call setting both parameters again and
		// expecting one affected row.
		DBOperator insert = db.createOperator("insert into t_row values(:id, :name)");
		for (int i = 1; i <= 25; i++) {
			assertEquals(1, insert.setParameter("id", i).setParameter("name", "u" + i).update());
		}
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void queryMapsRowsToBeansBySetterNames() throws SQLException {
		// An int array bound to :ids expands to 2, 4, so two rows come back as Row beans.
		List<Object> rows = db.createOperator("select id, user_name from t_row where id in (:ids) order by id")
				.setParameter("ids", new int[] { 2, 4 }).setEntry(Row.class).query().getData();
		assertEquals(2, rows.size());
		Row row = (Row) rows.get(1);
		assertEquals(Integer.valueOf(4), row.id);
		assertEquals("u4", row.userName);
		// Without setEntry a single-column row comes back as the bare value, and a List for :ids
		// expands as the array did.
		assertEquals(Arrays.<Object>asList(1, 2, 3), db.createOperator("select id from t_row where id=:id or id in (:ids) order by id")
				.setParameter("id", 1).setParameter("ids", Arrays.asList(2, 3)).query().getData());
	}

	@Test
	public void uniqueQueryGivesValueOrNull() throws SQLException {
		DBOperator op = db.createOperator("select user_name from t_row where id=:id");
		assertEquals("u3", op.setParameter("id", 3).uniqueQuery());
		// A missing row gives null rather than an exception; the same operator is reused with a
		// new value.
		assertNull(op.setParameter("id", 99).uniqueQuery());
	}

	@Test
	public void firstAndCountLimitThroughTheDialect() throws SQLException {
		// first 5 skips ids 1 to 5 and count 3 takes 6, 7 and 8.
		QueryResult res = db.createOperator("select id from t_row order by id").query(5, 3);
		assertEquals(Arrays.<Object>asList(6, 7, 8), res.getData());
		// an unknown dialect name keeps the MySQL one
		db.setDialect("NoSuchDB");
		assertEquals(Arrays.<Object>asList(1, 2), db.createOperator("select id from t_row order by id").query(0, 2).getData());
	}

	@Test
	public void pagerCountsPagesAndFallsBackToTheFirstPage() throws SQLException {
		// Page 3 at 10 rows a page over 25 rows holds ids 21 to 25: 25 records, 5 on this page,
		// and 25/10 rounded up gives 3 pages.
		Pager pg = new Pager();
		pg.setCurrentPage(3);
		List<Object> page = db.createOperator("select id from t_row order by id").query(pg).getData();
		assertEquals(Arrays.<Object>asList(21, 22, 23, 24, 25), page);
		assertEquals(25, pg.getRecordCount());
		assertEquals(5, pg.getRecordCountCurrentPage());
		assertEquals(3, pg.getPageCount());

		// Page 9 lies past the last page, so the query is expected to fall back to page 1, a full
		// 10 rows starting at id 1.
		pg.setCurrentPage(9);
		assertEquals(1, db.createOperator("select id from t_row order by id").query(pg).getData().get(0));
		assertEquals(10, pg.getRecordCountCurrentPage());
	}

	@Test
	public void dateParameterKeepsItsTimeOfDay() throws SQLException {
		db.createOperator("drop table if exists t_time").update();
		db.createOperator("create table t_time(at datetime)").update();
		// A fixed instant; reading it back must give the same milliseconds, so the time of day
		// survives the datetime column.
		Date at = new Date(1700000000000L);
		db.createOperator("insert into t_time values(:at)").setParameter("at", at).update();
		assertEquals(at.getTime(), ((Date) db.createOperator("select at from t_time").uniqueQuery()).getTime());
	}

	@Test
	public void transactionCommitsOrRollsBack() throws SQLException {
		DBOperator count = db.createOperator("select count(*) from t_row");
		// The rolled-back delete must leave all 25 rows.
		db.beginTransaction();
		db.createOperator("delete from t_row where id=1").update();
		db.rollback();
		assertEquals(25L, ((Number) count.uniqueQuery()).longValue());

		db.beginTransaction();
		try {
			// A second beginTransaction while one is open must throw SQLException.
			db.beginTransaction();
			fail("nested transaction");
		} catch (SQLException expected) {
		}
		db.createOperator("delete from t_row where id=1").update();
		db.commit();
		// A separate connection confirms the commit: it must see 24 rows.
		DBUtil other = TestDB.open();
		assertEquals(24L, ((Number) other.createOperator("select count(*) from t_row").uniqueQuery()).longValue());
		other.close();
	}

	@Test
	public void unmappedColumnAndMissingSqlAreRefused() throws SQLException {
		try {
			// user_name aliased to other matches no @DBField setter on Row, and the error must
			// name the column in quotes.
			db.createOperator("select id, user_name as other from t_row").setEntry(Row.class).query();
			fail("unmapped column");
		} catch (RuntimeException ex) {
			assertTrue(ex.getMessage().contains("'other'"));
		}
		try {
			// An operator created without SQL must refuse to run with this exact message.
			db.createOperator().update();
			fail("no sql");
		} catch (RuntimeException ex) {
			assertEquals("Not set sql parameter.", ex.getMessage());
		}
	}
}
