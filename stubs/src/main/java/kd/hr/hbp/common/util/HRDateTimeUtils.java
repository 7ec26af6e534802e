/*
 * Stand-in for the host platform: date helpers.
 */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * The start of the date's day.
     */
    public static Date truncateDate(Date date) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = date.toInstant().atZone(zone).toLocalDate();
        return Date.from(day.atStartOfDay(zone).toInstant());
    }
}
