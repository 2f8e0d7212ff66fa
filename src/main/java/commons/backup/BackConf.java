/*
 * Supplies backup settings: a directory, four times of day, how many files to keep, and the backup
 * and restore command lines.
 */
package commons.backup;

public interface BackConf {

	public String getBackDir();

	public String getBackTime1();

	public String getBackTime2();

	public String getBackTime3();

	public String getBackTime4();

	public Integer getBackSize();

	public String[] getBackupCmdFilePath(String file);

	public String[] getRecoveryCmdFilePath(String file);

}
