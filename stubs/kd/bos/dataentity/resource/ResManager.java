// Stand-in for the platform's resource manager: returns the given text, formatted with its
// arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadResFormat(String text, String resourceKey, String project, Object... args) {
        return loadKDString(text, resourceKey, project, args);
    }
}
