/*
 * Hands an entity identifier and its primary key list to the IErmanfileDataMapBeforeDelExtService
 * extension through HRPluginProxy before an employee file is deleted. The pair is wrapped in a
 * single-entry map and passed to getDataMap. The map the plugin returns is ignored.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.annotation.SdkPublic;

/**
 * @Desc 员工档案删除前数据获取扩展调用
 */
@SdkPublic
public class ErmanfileDataMapBeforeDelUtil {
    /**
     * The interface's fully qualified name, given to the proxy to identify the extension.
     */
    private static final String EXT_CODE = "kd.sdk.hr.hrmp.hrpi.extpoint.IErmanfileDataMapBeforeDelExtService";

    /**
     * 员工档案删除前获取关联数据
     * @param entityName 实体标识
     * @param pkIdList 主键列表
     */
    public static void getData(String entityName, List<Long> pkIdList) {
        Map<String, List<Long>> dataMap = new HashMap<>(16);
        dataMap.put(entityName, pkIdList);
        HRPluginProxy<IErmanfileDataMapBeforeDelExtService> pluginProxy =
                new HRPluginProxy<>(null, IErmanfileDataMapBeforeDelExtService.class, EXT_CODE, null);
        // The callback returns null because getData returns nothing and the plugin's result is not
        // used.
        pluginProxy.callReplace(plugin -> {
            plugin.getDataMap(dataMap);
            return null;
        });
    }
}
