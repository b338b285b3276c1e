// Stand-in for the HR base layer's string utilities.
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** The number left-padded with zeros to the width. */
    public static String fixNumber(long number, int width) {
        return String.format("%0" + width + "d", number);
    }
}
