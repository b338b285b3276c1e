// Stand-in for the platform's internationalisation service: the user's date pattern.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDateFormat(String userId) {
        // Every user gets this fixed pattern here; the platform gives the user's own date format.
        return "yyyy-MM-dd";
    }
}
