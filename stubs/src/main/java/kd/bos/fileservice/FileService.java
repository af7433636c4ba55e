// Stand-in for the platform's class FileService: reads stored files; here the files are the temp-file cache's.
package kd.bos.fileservice;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDException;

public class FileService {

    FileService() {
    }

    public InputStream getInputStream(String path) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
        if (in == null) {
            throw new KDException("File not found: " + path);
        }
        return in;
    }
}
