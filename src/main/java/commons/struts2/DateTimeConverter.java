/*
 * Converts request strings to Date and Date back to strings for Struts2. A pattern is chosen by
 * length: only patterns whose length equals the trimmed input's are tried, in array order. The
 * pattern lengths are 19, 16, 13, 10, 8, 7, 5 and 4, so each input length selects at most one
 * pattern. Blank input, an unmatched length or a parse failure gives null. Output always uses the
 * first pattern.
 */
package commons.struts2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.util.StrutsTypeConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Struts2 参数转换器基类 StrutsTypeConverter，<br/>
 * 将Date类型字符串转换成{@link Date}<br/>
 */
public class DateTimeConverter extends StrutsTypeConverter {

    private static Logger log = LoggerFactory.getLogger(DateTimeConverter.class);
    
    // 支持格式
    private static final String[] FORMAT_ARRAY = new String[] {
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd HH",
        "yyyy-MM-dd",
        "HH:mm:ss",
        "yyyy-MM",
        "HH:mm",
        "yyyy",
    };

    public Object convertFromString(Map context, String[] values, final Class toClass) {
        if (values == null || values.length < 1 || StringUtils.isBlank(values[0]))
            return null;
        
        final String dstr = values[0].trim();
        for (String f : FORMAT_ARRAY) {
            // For example, a 16-character value is parsed only with "yyyy-MM-dd HH:mm", and a
            // 9-character value matches no pattern.
            if (f.length() == dstr.length()) {
                try {
                    // A new SimpleDateFormat per call avoids sharing that non-thread-safe class
                    // between requests.
                    Date res = new SimpleDateFormat(f).parse(dstr);
                    if (log.isDebugEnabled())
                        log.debug("Parse date string [" + dstr + "] with [" + f + "] success!");
                    return res;
                } catch (Exception ex) {
                    log.error("Can not parse date string [" + dstr + "] with [" + f + "]", ex);
                }
            }
        }
        return null;
    }

    public String convertToString(Map context, Object o) {
        try {
            // A null or non-Date argument makes format throw; that is logged and null is returned.
            return new SimpleDateFormat(FORMAT_ARRAY[0]).format((Date) o);
        } catch (Exception ex) {
            log.error("", ex);
        }
        return null;
    }
}
