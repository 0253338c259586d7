// Replacement for the treasury base library.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>DateUtils</p>
 */
public class DateUtils {
    /** The date the given number of days after (or, when negative, before) the given date. */
    public static Date getNextDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
