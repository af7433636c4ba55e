// Stand-in for the platform's class TempFileCache: keeps uploaded temporary files in memory behind a download URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    /** Stores the stream's bytes and answers the URL they can be read back from; the timeout is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + UUID.randomUUID();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(id, bytes.toByteArray());
        return "tempfile/download.do?configKey=redis.serversForCache&id=" + id + "&name=" + name;
    }

    /** The file behind a URL from saveAsUrl, or null. */
    public InputStream getInputStream(String url) {
        int at = url == null ? -1 : url.indexOf("id=");
        if (at < 0) {
            return null;
        }
        String id = url.substring(at + 3).split("&")[0];
        byte[] bytes = files.get(id);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
