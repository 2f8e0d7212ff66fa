/*
 * Runs a main with System.out swapped for an in-memory buffer and splits what it printed into
 * lines.
 */
package commons;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a command-line main and gives the lines it printed. */
public class TestMain {
	public interface Main {
		void main(String[] args) throws Exception;
	}

	public static String[] run(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main.main(new String[0]);
		} finally {
			// Restored in finally, so a main that throws does not leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		// trim drops the final line break, so the split yields no empty last element.
		return buf.toString().trim().split("\\R");
	}
}
