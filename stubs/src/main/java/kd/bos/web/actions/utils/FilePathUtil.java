// Stand-in for the platform's class FilePathUtil: cleans a file path taken from a download URL before it is read.
package kd.bos.web.actions.utils;

public class FilePathUtil {

    private FilePathUtil() {
    }

    /** The path with "/" separators, no doubled separators and no "../" steps, which could lead out of the file store. */
    public static String dealPath(String path, String fileType) {
        if (path == null) {
            return null;
        }
        String clean = path.replace('\\', '/');
        while (clean.contains("../")) {
            clean = clean.replace("../", "");
        }
        return clean.replaceAll("/{2,}", "/");
    }
}
