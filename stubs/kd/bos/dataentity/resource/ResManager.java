// Stand-in for the platform's resource manager: returns the given text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String text, String resourceKey, String project, Object... args) {
        return loadKDString(text, resourceKey, project, args);
    }
}
