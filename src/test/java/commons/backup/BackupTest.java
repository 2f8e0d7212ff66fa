/*
 * Exercises BackHandler and BackWorkerManager against the test database, with a fresh three-row
 * t_back table and an empty temporary folder as the backup directory for each test. Conf backs up
 * with mysqldump writing the file it is given and recovers with mysql sourcing that file, both
 * built by TestDB.client. The tests expect backup files named as a 14-digit timestamp with .dat,
 * listed newest first, and their count cut to getBackSize. Two tests reach private state of
 * BackWorkerManager by reflection, and the last waits for a real scheduled run.
 */
package commons.backup;

import static org.junit.Assert.*;

import commons.TestDB;
import commons.db.DBUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BackupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The caller's configuration: mysqldump and mysql on the test database. */
	static class Conf implements BackConf {
		String dir;
		/**
		 * Slots for getBackTime1 to getBackTime4; the scheduling tests fill one or two and expect
		 * null or malformed entries to be skipped.
		 */
		String[] times = new String[4];
		/**
		 * With a size of 2, a third backup file is expected to push out the oldest.
		 */
		Integer size = 2;

		public String getBackDir() { return dir; }
		public String getBackTime1() { return times[0]; }
		public String getBackTime2() { return times[1]; }
		public String getBackTime3() { return times[2]; }
		public String getBackTime4() { return times[3]; }
		public Integer getBackSize() { return size; }

		public String[] getBackupCmdFilePath(String file) {
			// --result-file makes mysqldump write exactly the file BackHandler names, and only
			// t_back is dumped, so recovery rebuilds just that table.
			return TestDB.client("mysqldump", "--no-tablespaces", "--result-file=" + file, "t_back");
		}

		public String[] getRecoveryCmdFilePath(String file) {
			// mysql's source command replays the dump file into the database TestDB.client
			// connects to.
			return TestDB.client("mysql", "-e", "source " + file);
		}
	}

	private Conf conf = new Conf();

	@Before
	public void setUp() throws Exception {
		// Each test gets its own empty directory, so file counts start from what the test itself
		// creates.
		conf.dir = tmp.getRoot().getPath();
		DBUtil db = TestDB.open();
		// Recreated before every test so the recovery check can count on exactly rows 1, 2 and 3.
		db.createOperator("drop table if exists t_back").update();
		db.createOperator("create table t_back(id int primary key)").update();
		db.createOperator("insert into t_back values(1),(2),(3)").update();
		db.close();
	}

	private long rows() throws Exception {
		DBUtil db = TestDB.open();
		// The count is read through Number rather than one concrete class, since uniqueQuery
		// returns whatever the driver gives.
		long n = ((Number) db.createOperator("select count(*) from t_back").uniqueQuery()).longValue();
		db.close();
		return n;
	}

	@Test
	public void backupKeepsNewestFilesAndRecoveryRestoresRows() throws Exception {
		// Two older files plus the new backup exceed the size of 2, so 20000101000000.dat is
		// expected to go, leaving the new file first as the newest and 20000102000000.dat second.
		tmp.newFile("20000101000000.dat");
		tmp.newFile("20000102000000.dat");
		assertTrue(BackHandler.backup(conf));
		List<File> files = BackHandler.listBackFiles(conf);
		assertEquals(2, files.size());
		assertEquals("20000102000000.dat", files.get(1).getName());
		assertTrue(files.get(0).getName().matches("\\d{14}\\.dat"));

		// Emptying the table and recovering from the new file must bring back the three rows the
		// dump held.
		DBUtil db = TestDB.open();
		db.createOperator("delete from t_back").update();
		db.close();
		assertEquals(0, rows());
		assertTrue(BackHandler.recovery(conf, files.get(0).getName()));
		assertEquals(3, rows());
	}

	@Test
	public void aFailedBackupDeletesNoOlderFile() throws Exception {
		tmp.newFile("20000101000000.dat");
		tmp.newFile("20000102000000.dat");
		// Appending --password=wrong after the real -p option makes the login fail, so mysqldump
		// exits with an error; backup must report false and prune nothing.
		Conf failing = new Conf() {
			public String[] getBackupCmdFilePath(String file) {
				return TestDB.client("mysqldump", "--result-file=" + file, "--password=wrong");
			}
		};
		failing.dir = conf.dir;
		assertFalse(BackHandler.backup(failing));
		List<File> files = BackHandler.listBackFiles(failing);
		// Both older files remain, newest first.
		assertEquals("20000102000000.dat", files.get(0).getName());
		assertEquals("20000101000000.dat", files.get(1).getName());
	}

	@Test
	public void aNameThatIsNoTimeSortsAsTheOldest() throws Exception {
		// Builds 20000110000000.dat to 20000119000000.dat among ten notes*.txt files; the ten
		// timestamps must fill positions 0 to 9 in descending order, so any other name the listing
		// returns sorts after them.
		for (int i = 10; i < 20; i++) {
			tmp.newFile("200001" + i + "000000.dat");
			tmp.newFile("notes" + i + ".txt");
		}
		List<File> files = BackHandler.listBackFiles(conf);
		for (int i = 0; i < 10; i++) {
			assertEquals("200001" + (19 - i) + "000000.dat", files.get(i).getName());
		}
	}

	@Test(expected = RuntimeException.class)
	public void recoveryRefusesAFileNotInTheBackDir() {
		// The name has the backup form but no such file is in the directory, so recovery must
		// throw.
		BackHandler.recovery(conf, "19990101000000.dat");
	}

	@Test
	public void backupDirMustExist() {
		// A blank path and a path to a directory never created must both fail the check.
		assertTrue(BackHandler.checkBackupDir(conf));
		conf.dir = " ";
		assertFalse(BackHandler.checkBackupDir(conf));
		conf.dir = new File(tmp.getRoot(), "missing").getPath();
		assertFalse(BackHandler.checkBackupDir(conf));
	}

	@Test
	public void backTimeIsHHmm() {
		// Valid times are four digits HHmm from 0000 to 2359; null, blank, three or five digits, a
		// letter, hour 24 and minute 60 must each be rejected.
		assertTrue(BackHandler.checkBackTime("0000"));
		assertTrue(BackHandler.checkBackTime("2359"));
		for (String bad : new String[] { null, " ", "930", "09300", "09a0", "2400", "0060" }) {
			assertFalse(bad, BackHandler.checkBackTime(bad));
		}
	}

	@Test
	public void nextRunTimeBelow0100KeepsItsHour() throws Exception {
		// Slot 1 is malformed and slot 3 is 0030, so the only usable time is 00:30, an hour of
		// zero; the expected run is 00:30:00.000 today if the clock has not passed it, otherwise
		// tomorrow.
		conf.times[2] = "0030";
		conf.times[0] = "x";
		BackWorkerManager manager = new BackWorkerManager();
		// conf and getNextRunTime are private, so the test sets the field and calls the method by
		// reflection instead of starting the worker.
		Field field = BackWorkerManager.class.getDeclaredField("conf");
		field.setAccessible(true);
		field.set(manager, conf);
		Method next = BackWorkerManager.class.getDeclaredMethod("getNextRunTime");
		next.setAccessible(true);

		Calendar want = Calendar.getInstance();
		boolean today = want.get(Calendar.HOUR_OF_DAY) == 0 && want.get(Calendar.MINUTE) < 30;
		want.set(Calendar.HOUR_OF_DAY, 0);
		want.set(Calendar.MINUTE, 30);
		want.set(Calendar.SECOND, 0);
		want.set(Calendar.MILLISECOND, 0);
		if (!today) {
			want.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(want.getTime(), next.invoke(manager));
	}

	@Test(timeout = 100000)
	public void workerBacksUpAtTheNextConfiguredTime() throws Exception {
		// Slot 4 gets the clock minute one minute ahead: at 12:30:50 that is 1231, ten seconds
		// away, so the run falls within 60 seconds, well inside the 100-second timeout.
		conf.times[3] = commons.util.DateUtil.format(new Date(System.currentTimeMillis() + 60000), "HHmm");
		BackWorkerManager.getManager().work(conf);
		// The file can exist before mysqldump has written to it, so the test waits first for it to
		// appear and then for it to have content.
		while (BackHandler.listBackFiles(conf).isEmpty()) {
			Thread.sleep(500);
		}
		File f = BackHandler.listBackFiles(conf).get(0);
		while (f.length() == 0) {
			Thread.sleep(200);
		}
		assertTrue(f.getName().matches("\\d{14}\\.dat"));
	}
}
