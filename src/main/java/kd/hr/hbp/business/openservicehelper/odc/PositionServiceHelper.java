/*
 * Static facade for position maintenance and queries: every method sends its arguments to cloud
 * hrmp, app hbpm through DispatchServiceHelper and returns the cast result map. Add, change,
 * enable and disable use IPositionAPIService, while the child-position history query uses
 * IPositionService.
 */
package kd.hr.hbp.business.openservicehelper.odc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

/**
 * PositionService
 *
 */
@SdkService (name = "岗位服务")
public class PositionServiceHelper {

    /**
     * 新增岗位
     * @param positions 岗位数据
     * @return
     */
    public static Map<String, Object> addPosition(List<DynamicObject> positions){
        // The position list travels as one element of the argument array, so the remote method
        // receives the whole list at once.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hbpm",
                "IPositionAPIService", "addPosition", new Object[]{positions});
    }

    /**
     * 调整岗位
     * 这里创建生效日期和结束日期都相同的新岗位，用来调整岗位
     * @param positions 岗位数据
     * @return
     */
    public static Map<String, Object> changePosition(List<DynamicObject> positions){
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hbpm",
                "IPositionAPIService", "changePosition", new Object[]{positions});
    }

    /**
     * 启用岗位
     * @param ids 岗位ID
     * @return
     */
    public static Map<String, Object> enablePosition(List<Long> ids){
        // Enable and disable take only ID lists, with no business unit or effective date, unlike
        // the organization enable and disable calls.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hbpm",
                "IPositionAPIService", "enablePosition", new Object[]{ids});
    }

    /**
     * 停用岗位
     * @param ids 岗位ID
     * @return
     */
    public static Map<String, Object> disablePosition(List<Long> ids){
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hbpm",
                "IPositionAPIService", "disablePosition", new Object[]{ids});
    }

    /**
     * 根据岗位ID，查询指定时间范围内的所有下级岗位数据
     * @param positionIdList 岗位
     * @param date 生效时间范围
     * @param containsDarkpos 是否包含暗岗位
     * @return 查询结果
     */
    public static Map<String, Object> queryAllChildPositionHis(List<Long> positionIdList, Date date, boolean containsDarkpos){
        // Targets IPositionService rather than IPositionAPIService; containsDarkpos is boxed and
        // passed last, after the ID list and date.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hbpm",
                "IPositionService", "queryAllChildPositionHis", new Object[]{positionIdList, date, containsDarkpos});

    }
}
