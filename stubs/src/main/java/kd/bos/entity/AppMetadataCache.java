// Stand-in for the platform's class AppMetadataCache: the applications, kept as rows of bos_app (id = the app id, number).
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The application with the given number, or null when there is none. */
    public static AppInfo getAppInfoByNumber(String number) {
        List<Map<String, Object>> rows = MemoryStore.select("bos_app", new QFilter[] {new QFilter("number", "=", number)}, null);
        return rows.isEmpty() ? null : new AppInfo((String) rows.get(0).get("id"));
    }
}
