/*
 * Extension hook for filtering which entities appear when assigning field permissions; by default
 * it returns the same map instance it was given, unchanged.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

public interface IRoleFieldPermPlugin {
    /**
     * 处理字段权限分配可见实体列表
     *
     * @param originEntityMap 需要处理的实体列表
     * @return 可见实体列表
     */
    default Map<String, List<String>> getFilterEntityMap(Map<String, List<String>> originEntityMap) {
        return originEntityMap;
    }
}
