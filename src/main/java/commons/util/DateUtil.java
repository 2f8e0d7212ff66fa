/*
 * Date helpers for the backup jobs: formats and parses with a SimpleDateFormat pattern, and shifts
 * a date by whole days. A string that does not match the pattern gives a RuntimeException.
 */
package commons.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	public static String current(String fmt) {
		return format(new Date(), fmt);
	}

	public static String format(Date date, String fmt) {
		return new SimpleDateFormat(fmt).format(date);
	}

	public static Date parse(String str, String fmt) {
		try {
			return new SimpleDateFormat(fmt).parse(str);
		} catch (ParseException ex) {
			throw new RuntimeException("Can not parse date string [" + str + "] with [" + fmt + "]", ex);
		}
	}

	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
}
