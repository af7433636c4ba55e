/*
 * Wraps the hrpi bank card service: every static method packs its arguments into an Object array
 * and calls IHRPIPerBankCardService in cloud hrmp, app hrpi through DispatchServiceHelper. The
 * boolean methods unbox the returned value, while the two Result methods first tag the caller's
 * map and then return the remote map as it comes. The methods are independent and share no state.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * HPRIPerBankCardService 人员银行卡服务
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkService (name = "人员银行卡服务")
public class HPRIPerBankCardServiceHelper {

    /**
     * 删除人员 假删
     * @param isHasRight 当前是否校验权限标记
     * @param mapList 银行卡信息
     * @return 是否删除成功，成功返回 true ，失败返回 false
     */
    public static boolean deletePerBankCard(Boolean isHasRight, List<Map<String, Object>> mapList){
        // The permission flag goes first and the card list second, matching the remote method's
        // argument order; a null remote result would throw NullPointerException when unboxed to
        // boolean.
        return (boolean) DispatchServiceHelper.invokeBizService("hrmp","hrpi", "IHRPIPerBankCardService",
                "deletePerBankCard", new Object[]{isHasRight, mapList});
    }

    /**
     * 新增人员银行卡
     * @param mapList 银行卡信息
     * @return 是否新增成功，成功返回 true ，失败返回 false
     */
    public static boolean addPerBankCard(List<Map<String, Object>> mapList){
        return (boolean) DispatchServiceHelper.invokeBizService("hrmp","hrpi", "IHRPIPerBankCardService",
                "addPerBankCard", new Object[]{mapList});
    }

    /**
     * 修改人员银行卡
     * @param mapList 银行卡信息
     * @return 是否修改成功，成功返回 true ，失败返回 false
     */
    public static boolean modifyPerBankCard(List<Map<String, Object>> mapList){
        return (boolean) DispatchServiceHelper.invokeBizService("hrmp","hrpi", "IHRPIPerBankCardService",
                "modifyPerBankCard", new Object[]{mapList});
    }

    /**
     * 新增人员银行卡 没有权限
     * @param mapList 银行卡信息
     * @return 是否新增成功，成功返回 true ，失败返回 false
     */
    public static boolean addPerBankCardNoPer(List<Map<String, Object>> mapList){
        return (boolean) DispatchServiceHelper.invokeBizService("hrmp","hrpi", "IHRPIPerBankCardService",
                "addPerBankCardNoPer", new Object[]{mapList});
    }

    /**
     * 新增人员银行卡 返回结果
     * @param param 参数
     * @return 新增结果
     */
    public static Map<String, Object> addPerBankCardResult(Map<String, Object> param){
        // An empty map returns null without any remote call; a null map throws
        // NullPointerException here.
        if (param.isEmpty()){
            return null;
        }
        // Writes ischeck=true into the caller's own map before sending it, so the caller sees the
        // added key afterwards and any existing ischeck value is overwritten.
        param.put("ischeck", true);
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hrpi",
                "IHRPIPerBankCardService", "addPerBankCardResult", new Object[]{param});
    }

    /**
     * 修改人员银行卡 返回结果
     * @param param 参数
     * @return 由于修改数量大 包括很多字段的修改返回字段信息前端处理
     */
   public static Map<String, Object> modifyPerBankCardResult(Map<String, Object> param){
        // Same empty-map guard and ischeck tagging as addPerBankCardResult, but dispatched to
        // modifyPerBankCardResult.
        if (param.isEmpty()){
            return null;
        }
        param.put("ischeck", true);
       return (Map<String, Object>) DispatchServiceHelper.invokeBizService("hrmp","hrpi",
               "IHRPIPerBankCardService", "modifyPerBankCardResult", new Object[]{param});
    }
}
