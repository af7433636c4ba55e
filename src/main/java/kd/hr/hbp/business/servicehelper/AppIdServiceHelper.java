/*
 * Picks the application id used for permission checks on an entity. The entity's owning app id
 * comes from its form metadata and is normalized. The caller's entryAppId is kept when it equals
 * that id, or when perm_bizobjapp lists it as a public app for the entity. Otherwise the owning
 * app id is returned.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AppIdServiceHelper {

    /**
     * getPermAppId
     * 
     * @Description 为了解决传入的appId为非标准的appId时，需要用实体编码来获取标准的云星空appid
     * 
     * @param entryAppId 可能为非标准的appid
     * 
     * @param entityNumber 实体的number
     * 
     * @return String 云星空的标准appid
     */
    public static String getPermAppId(String entryAppId, String entityNumber) {
        // 获取实体所属应用的appid
        String oriAppId = FormMetadataCache.getFormConfig(entityNumber).getAppId();
        // The metadata value is normalized before the comparison, and this normalized id is also
        // the fallback result.
        oriAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(oriAppId);
        // 与实体所属应用一致，直接返回
        if (HRStringUtils.equals(entryAppId, oriAppId)) {
            return entryAppId;
        }
        // Only reached on a mismatch, so the extra query runs only when the cheap equality check
        // fails.
        if (isPublicAppId(entryAppId, entityNumber)) {
            return entryAppId;
        }
        return oriAppId;
    }

    /**
     * isPublicAppId 检查应用是否为该实体的公共业务模型适用应用
     * 
     * @param appId
     * @param entityNumber
     * @return boolean
     */
    private static boolean isPublicAppId(String appId, String entityNumber) {
        // perm_bizobjapp 公共业务模型适用应用
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_bizobjapp");
        // 实体id
        QFilter qFilter = new QFilter("bizobj.id", "=", entityNumber);
        // Each row carries only bizapp.id; an entity with no public apps yields an empty array, so
        // the check returns false.
        DynamicObject[] dynoArr = helper.queryOriginalArray("bizapp.id", new QFilter[] {qFilter});
        Set<String> publicAppIds = Sets.newHashSetWithExpectedSize(dynoArr.length);
        for (DynamicObject dyno : dynoArr) {
            // 应用id
            publicAppIds.add(dyno.getString("bizapp.id"));
        }
        if (publicAppIds.contains(appId)) {
            return true;
        }
        return false;
    }
}
