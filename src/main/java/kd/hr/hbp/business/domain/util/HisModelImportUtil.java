/*
 * Helpers for history-model imports: the suffix that keys cache entries to the current import
 * request, so that calls within one request share them and other requests do not.
 */
package kd.hr.hbp.business.domain.util;

import kd.bos.context.RequestContext;

public class HisModelImportUtil {

    private HisModelImportUtil() {
    }

    /**
     * 导入缓存键后缀：当前请求的跟踪id
     */
    public static String getImportCacheKeySuffix() {
        return RequestContext.get().getTraceId();
    }
}
