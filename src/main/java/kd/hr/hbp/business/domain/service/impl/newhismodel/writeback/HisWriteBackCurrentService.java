/*
 * Writes a business object's effecting version back into its current row (the row whose id is the
 * boid). getBaseIgnoreKeys names the fields that belong to the current row itself and are never copied
 * from a version: its identity, version markers and creation stamps.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.writeback;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HisWriteBackCurrentService {

    private static final Set<String> BASE_IGNORE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "id", "boid", "iscurrentversion", "hisversion", "masterid", "sourcevid", "firstbsed", "ismodify",
        "creator", "createtime")));

    private static volatile HisWriteBackCurrentService hisWriteBackCurrentService = null;

    private HisWriteBackCurrentService() {
    }

    public static HisWriteBackCurrentService getInstance() {
        if (hisWriteBackCurrentService == null) {
            synchronized (HisWriteBackCurrentService.class) {
                if (hisWriteBackCurrentService == null) {
                    hisWriteBackCurrentService = new HisWriteBackCurrentService();
                }
            }
        }
        return hisWriteBackCurrentService;
    }

    /**
     * 当前版本不从历史版本拷贝的字段
     */
    public Set<String> getBaseIgnoreKeys() {
        return BASE_IGNORE_KEYS;
    }
}
