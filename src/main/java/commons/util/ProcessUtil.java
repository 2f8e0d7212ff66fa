/*
 * Runs an external command, such as mysqldump or mysql, and waits for it to end. Its output and
 * error streams are read together and logged, so that a talkative command never blocks on a full
 * pipe. Returns the exit code; a command that cannot be started gives a RuntimeException.
 */
package commons.util;

import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {
	private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class);

	public static int exec(String[] cmd) {
		try {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			InputStream is = process.getInputStream();
			String output = IOUtils.toString(is);
			is.close();
			int code = process.waitFor();
			log.debug("Command " + Arrays.toString(cmd) + " exited with " + code + ": " + output);
			return code;
		} catch (Exception ex) {
			throw new RuntimeException("Run command " + Arrays.toString(cmd) + " error.", ex);
		}
	}
}
