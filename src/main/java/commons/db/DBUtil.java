/*
 * Holds one JDBC connection, taken from a DataSource, from a given Connection, or from a driver
 * class loaded by name. It passes that connection, with the current dialect, to each DBOperator it
 * creates. Transactions work by switching auto-commit: beginTransaction turns it off, and commit
 * and rollback turn it back on. Operators capture the dialect when they are created, so setDialect
 * must come before createOperator. close ends the connection for every operator sharing it.
 */
package commons.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBUtil {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private Connection connection = null;
	private DBDialect dialect = new DBDialectMySQL();

	public DBUtil(final DataSource dataSource) {
		try {
			connection = dataSource.getConnection();
			log.debug("DB connection opened.");
		} catch (final Exception ex) {
			throw new RuntimeException("Get Connection from DataSource error!", ex);
		}
	}

	public DBUtil(final Connection connection) {
		this.connection = connection;
		log.debug("DB connection opened.");
	}

	public DBUtil(final String url, final String driver, final String user, final String pwd) {
		this.connection = openConnection(url, driver, user, pwd);
		log.debug("DB connection opened.");
	}

	private static Connection openConnection(final String url, final String driver, final String user,
			final String pwd) {
		try {
			final Properties property = new Properties();
			property.put("user", user);
			property.put("password", pwd);
			// The driver is instantiated and asked to connect directly, so it never has to be
			// registered with DriverManager.
			final Driver jdbcDriver = (Driver) Class.forName(driver).newInstance();
			return jdbcDriver.connect(url, property);
		} catch (final Exception e) {
			throw new RuntimeException("Open connection error.", e);
		}
	}

	public void beginTransaction() throws SQLException {
		// Auto-commit already off means a transaction is open, so a nested begin throws instead of
		// joining it.
		if (!connection.getAutoCommit()) {
			throw new SQLException("Transaction is opened for connection:" + this.connection);
		}
		connection.setAutoCommit(false);
		log.debug("######### Transaction begin #########");
	}

	public void commit() throws SQLException {
		this.connection.commit();
		this.connection.setAutoCommit(true);
		log.debug("********* Transaction commit *********");
	}

	/**
	 * Errors are only logged as warnings, and the finally block restores auto-commit even when the
	 * rollback fails.
	 */
	public void rollback() {
		try {
			connection.rollback();
			log.debug("&&&&&&&&& Transaction rollback &&&&&&&&&");
		} catch (final SQLException se) {
			log.warn(se.getMessage());
		} finally {
			try {
				connection.setAutoCommit(true);
			} catch (final SQLException e) {
				log.warn(e.getMessage());
			}
		}
	}

	public DBOperator createOperator() {
		return new DBOperator(connection, dialect);
	}

	public DBOperator createOperator(final String sql) {
		return new DBOperator(connection, sql, dialect);
	}

	public void close() {
		try {
			connection.close();
			if (log.isDebugEnabled()) {
				log.debug("DB connection closed.");
			}
		} catch (final SQLException e) {
			log.warn("Close DB connection error: {}", e.getMessage());
		}
	}

	public void setDialect(final DBDialect dialect) {
		this.dialect = dialect;
	}

	public void setDialect(final String dbName) {
		// The name is appended to DBDialect's fully qualified class name, e.g. "MySQL" gives
		// "commons.db.DBDialectMySQL". On any failure the error is logged and the previous dialect
		// is kept.
		final String clazz = DBDialect.class.getName() + dbName;
		try {
			this.dialect = (DBDialect) Class.forName(clazz).newInstance();
		} catch (final Exception ex) {
			log.error(clazz + " is not a DBDialect class", ex);
		}
	}

	public static void main(final String[] args) throws Exception {
		queryTest();
	}

	/**
	 * Inserts rows inside a single transaction, rolls back on any exception and closes the
	 * connection in every case.
	 */
	public static void queryTest() throws SQLException {
		final String url = "jdbc:mysql://127.0.0.1:8806/wg?characterEncoding=utf8";
		final String clazz = "com.mysql.jdbc.Driver";
		final DBUtil dbu = new DBUtil(url, clazz, "root", "DB_PASSWORD_PLACEHOLDER");
		dbu.beginTransaction();
		try {
			for (int i = 0; i < 100000; i++) {
				dbu.createOperator("insert into ttt values('" + i + "')").update();
			}
			dbu.commit();
		} catch (final Exception ex) {
			System.out.println(ex.getMessage());
			dbu.rollback();
		} finally {
			dbu.close();
		}
	}
}
