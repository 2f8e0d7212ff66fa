package commons;

import commons.db.DBUtil;

import java.net.URI;

/** The test database, given by the system properties db.url, db.user and db.password. */
public class TestDB {
	public static final String URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/commons_test");
	public static final String USER = System.getProperty("db.user", "commons");
	public static final String PASSWORD = System.getProperty("db.password", "commons");
	public static final URI URI = java.net.URI.create(URL.substring(5));

	public static DBUtil open() {
		return new DBUtil(URL, "org.mariadb.jdbc.Driver", USER, PASSWORD);
	}

	/** The mysql or mysqldump command line that reaches the test database. */
	public static String[] client(String cmd, String... args) {
		String[] head = { cmd, "-h", URI.getHost(), "-P", String.valueOf(URI.getPort() < 0 ? 3306 : URI.getPort()),
				"-u", USER, "-p" + PASSWORD, URI.getPath().substring(1) };
		String[] res = new String[head.length + args.length];
		System.arraycopy(head, 0, res, 0, head.length);
		System.arraycopy(args, 0, res, head.length, args.length);
		return res;
	}
}
