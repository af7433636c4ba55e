// Stand-in for the platform's class MapUtils (the one HisEventEntityRepository imports): null-safe map check.
package com.kingdee.bos.qing.util;

import java.util.Map;

public class MapUtils {

    private MapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
