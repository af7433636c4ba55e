/*
 * Extension point receiving entity identifiers mapped to key lists before an employee file is
 * deleted.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IErmanfileDataMapBeforeDelExtService {

    /**
     * 人员档案删除前获取需要的数据信息
     * @param dataMap 实体标识与主键id列表
     * @return Map 实体标识与主键id列表
     */
    default Map<String, List<Long>> getDataMap(Map<String, List<Long>> dataMap) {
        // The default returns the input unchanged.
        return dataMap;
    }
}
