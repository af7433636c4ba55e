// Stand-in for the platform's class ResManager: gives the text of a localisable string (here always its default text).
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /** The default text; with arguments it is String.format-ted, without them it comes back untouched. */
    public static String loadKDString(String text, String resourceId, String projectId, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
