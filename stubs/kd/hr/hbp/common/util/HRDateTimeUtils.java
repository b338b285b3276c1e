// Stand-in for the HR base layer's date utilities; day comparisons ignore the time of day.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {

    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && getTrancateDateFromDate(a).after(getTrancateDateFromDate(b));
    }

    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && getTrancateDateFromDate(a).before(getTrancateDateFromDate(b));
    }

    public static Date getTrancateDateFromDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text) throws ParseException {
        return new SimpleDateFormat(text.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text.trim());
    }
}
