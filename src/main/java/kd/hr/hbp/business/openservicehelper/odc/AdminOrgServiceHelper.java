/*
 * Static facade over the administrative-organization services: each method casts the result of one
 * DispatchServiceHelper.invokeBizService call, passing its own arguments as the Object array.
 * Write operations go to IHAOSBatchAdminOrgOperateService and reads to
 * IHAOSBatchAdminOrgInfoQueryService or IHAOSBatchAdminOrgStructQueryService, all in cloud hrmp,
 * app haos; only merge targets a different cloud and app. Nothing is cached or shared between
 * calls.
 */
package kd.hr.hbp.business.openservicehelper.odc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * 组织服务
 */
@SdkService(name = "组织服务")
public class AdminOrgServiceHelper {

    /**
     * 批量新增行政组织
     *
     * @param adminOrgs 组织数据
     * @return
     */
    public static Map<String, Object> addAdminOrg(ArrayList<DynamicObject> adminOrgs) {
        // The remote method name is addNew, not addAdminOrg; the whole list is sent as a single
        // argument.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "addNew", new Object[]{adminOrgs});
    }

    /**
     * 批量原子变更（变更组织），根据行政组织ID、组织类型，生效日期判断行政组织某时间段内独一无二
     *
     * @param adminOrgs 组织信息
     * @return
     */
    public static Map<String, Object> change(List<DynamicObject> adminOrgs) {
        // Same single-list dispatch as addAdminOrg, but to the remote change method.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "change", new Object[]{adminOrgs});
    }

    /**
     * 批量调整上级组织
     *
     * @param adminOrgs 组织数据
     * @return
     */
    public static Map<String, Object> changeParent(List<DynamicObject> adminOrgs) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "changeParent", new Object[]{adminOrgs});
    }

    /**
     * 批量启用
     *
     * @param idList
     * @param buId
     * @param effectDate
     * @return
     */
    public static Map<String, Object> enable(List<Long> idList, Long buId, Date effectDate) {
        // Arguments go in the order ID list, business unit ID, effective date; the three-argument
        // disable uses the same order.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "enable", new Object[]{idList, buId, effectDate});
    }


    /**
     * 批量禁用
     *
     * @param idList
     * @param buId
     * @param effectDate
     * @return
     */
    public static Map<String, Object> disable(List<Long> idList, Long buId, Date effectDate) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "disable", new Object[]{idList, buId, effectDate});
    }

    /**
     * 行政组织停用(新)
     *
     * @param disableParams
     * @return
     */
    public static Map<String, Object> disable(Map<String, Object> disableParams) {
        // This overload shares the Java name disable but calls the remote disableNew, taking all
        // its inputs in one map instead of three positional values.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgOperateService", "disableNew", new Object[]{disableParams});
    }

    /**
     * 批量行政组织详细信息查询
     *
     * @param orgIdList
     * @param date
     * @return map<组织ID,行政组织>
     */
    public static Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIdList, Date date) {
        // Casts the result to a map whose values are maps of organization fields; the cast is
        // unchecked, so a wrong remote type only fails where the entries are used.
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService", "adminOrgInfoQuery", new Object[]{orgIdList, date});
    }

    /**
     * 批量根据编码获取行政组织详细信息
     *
     * @param orgNumberList
     * @param date
     * @return map<组织NUMBER,行政组织>
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumberList, Date date) {
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService", "getAdminOrgInfoByNumber", new Object[]{orgNumberList, date});
    }


    /**
     * 行政组织合并
     *
     * @param billDy 行政组织合并单
     * @return
     */
    public static Map<String, Object> merge(DynamicObject billDy, List<DynamicObject> dyList, Map<String, DynamicObject> mergeMap) {
        // Unlike the other methods this one calls cloud odc, app homs, service
        // IAdminOrgOperateService, passing the bill, the list and the map in that order.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc", "homs",
                "IAdminOrgOperateService", "merge", new Object[]{billDy, dyList, mergeMap});
    }

    /**
     * 批量根据ID或编码获取指定层级的行政组织详细信息
     * 
     * @param orgIds
     * @param orgNumbers
     * @param level
     * @param date
     * @return map<组织NUMBER,行政组织>
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date){
        // Although it shares the getAdminOrgInfoByNumber name, this four-argument overload calls
        // queryAssignLevelOrgInfoById, passing IDs, numbers, level and date in that order.
        return (Map<String, Map<String, Object>>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgInfoQueryService", "queryAssignLevelOrgInfoById", new Object[]{orgIds, orgNumbers, level, date});
    }

    /**
     * 批量行政组织结构信息查询服务
     * 
     * @param idList
     * @param date
     * @param needLongInfo 是否需要组织的长编码和长名称
     */
    public static Map<String,Map<String,Object>> adminOrgStructQuery(List<Long> idList, Date date, boolean needLongInfo){
        // needLongInfo is autoboxed into the argument array and passed third, after the ID list
        // and date.
        return (Map<String,Map<String,Object>>) DispatchServiceHelper.invokeBizService("hrmp", "haos",
                "IHAOSBatchAdminOrgStructQueryService", "adminOrgStructQuery", new Object[]{idList, date, needLongInfo});
    }

}
