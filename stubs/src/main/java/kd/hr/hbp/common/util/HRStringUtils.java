/*
 * Stand-in for the host platform: string helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Arrays;
import java.util.Objects;

public final class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * The non-empty parts of text between separators; an empty array for null.
     */
    public static String[] split(String text, String separator) {
        if (text == null) {
            return new String[0];
        }
        return Arrays.stream(text.split(java.util.regex.Pattern.quote(separator))).filter(part -> !part.isEmpty())
                .toArray(String[]::new);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
