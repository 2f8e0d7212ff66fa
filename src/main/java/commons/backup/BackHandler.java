/*
 * Makes one backup by running the configured command on a new timestamp-named .dat file in the
 * backup directory. If the command leaves that file missing or empty, the file is deleted. The
 * directory is then pruned to the configured count. Files are ranked newest first by the number in
 * their name before its last four characters, so pruning removes the lowest-numbered names. The
 * class also restores from a named file and checks the directory and HHmm time strings.
 */
package commons.backup;

import commons.util.DateUtil;
import commons.util.ProcessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.xwork.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackHandler {
	public static final Logger log = LoggerFactory.getLogger(BackHandler.class);

	/**
	 * Sorts newest first: each name without its last four characters is read as a number, so 9.dat
	 * comes before 5.dat.
	 */
	private static final Comparator<File> FILE_COMPARATOR = new Comparator<File>(){
		@Override
		public int compare(File o1, File o2) {
			// a name that is no time counts as 0, the oldest, whichever side it stands on
			long n1 = 0, n2 = 0;
			try{ n1 = Long.parseLong(o1.getName().substring(0,o1.getName().length()-4)); }catch(Exception ex){}
			try{ n2 = Long.parseLong(o2.getName().substring(0,o2.getName().length()-4)); }catch(Exception ex){}
			long res = n2-n1;
			return (res>0 ? 1:(res<0 ? -1:0));
		}
	};

	/**
	 * Returns null, not an empty list, when the directory is missing. Subdirectories are skipped.
	 */
	public static List<File> listBackFiles(BackConf bc){
		File dir = new File(bc.getBackDir());
		List<File> res = null;
		if(dir.exists() && dir.isDirectory()){
			res = new ArrayList<File>();
			File[] files = dir.listFiles();
			for(File f:files){
				if( f.isFile()) res.add(f);
			}
			Collections.sort(res, FILE_COMPARATOR);
		}
		return res;
	}

	public static boolean backup(BackConf conf) {
		// yyyyMMddHHmmss grows with time, so the comparator ranks backups by when they were made;
		// two runs in the same second share one name.
		String fileName =  DateUtil.current("yyyyMMddHHmmss")+".dat";
		File bfile = new File(conf.getBackDir() +File.separator+ fileName);
		// Success is judged by the output file alone, not by how the command ended.
		ProcessUtil.exec(conf.getBackupCmdFilePath(bfile.getPath()));
		boolean ok = bfile.exists() && bfile.length() > 0;
		// a failed run's empty file would count as the newest and push out a good backup
		if (!ok) bfile.delete();
		// Pruning runs even after a failed backup.
		deleteOldFile(conf);
		return ok;
	}

	public static boolean recovery(BackConf conf, String fileName) {
		File bfile = new File(conf.getBackDir() +File.separator+ fileName);
		if (!bfile.exists()) {
			throw new RuntimeException("恢复数据库失败，没有找到数据库备份文件："+fileName);
		}
		// Returns true whatever the command does; only a missing file is reported, as an
		// exception.
		ProcessUtil.exec(conf.getRecoveryCmdFilePath(bfile.getPath()));
		return true;
	}

	public static boolean checkBackupDir(BackConf conf) {
		String dir = conf.getBackDir();
		if (StringUtils.isNotBlank(dir)) {
			File res = new File(dir);
			if (res.exists() && res.isDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts four digits as HHmm: "0930" passes, while "2400", "0960", "930" and "12a0" fail.
	 */
	public static boolean checkBackTime(String str) {
		if (StringUtils.isBlank(str) || str.length() != 4) return false;
		try {
			new Integer(str);
		} catch (Exception e) {
			return false;
		}
		Integer hour = new Integer(str.substring(0, 2));
		Integer min = new Integer(str.substring(2));
		if (hour < 0 || hour >= 24 || min < 0 || min >= 60) {
			return false;
		}
		return true;
	}

	private static void deleteOldFile(BackConf conf) {
		List<File> fs = listBackFiles(conf);
		if (fs != null && fs.size() > 0) {
			// Keeps indices 0..n: with a size of 3, files from index 3 onward are deleted; a size
			// of 0 deletes every file.
			int n = conf.getBackSize() - 1;
			for (int i = fs.size() - 1; i > n; i--) {
				fs.get(i).delete();
			}
		}
	}

}
