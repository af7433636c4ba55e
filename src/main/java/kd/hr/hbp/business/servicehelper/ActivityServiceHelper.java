/*
 * Loads activity instance records of the hrcs_activityins entity by id, checks their taskstatus
 * codes, and turns a failed operation result into an error notification. Each lookup builds its
 * own HRBaseServiceHelper, so no state is shared between calls. The status checks need records
 * loaded with taskstatus among the selected fields. showErrorMessage is meant for a
 * before-operation handler, where it can cancel the operation.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 活动业务辅助类
 */
public class ActivityServiceHelper {

    /**
     * Default field list for the single-instance lookup when the caller supplies none.
     */
    private static final String PROPERTIES_INS =
            "applier,bizbillid,biznum,bizkey,bindbizbillid,bindbiznum,bindbizkey,bindinglayoutid,actthemestr,taskstatus,createtime,wfcurtaskid," +
                    "wfprocessinsid,wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode";
    private static final String ENTITYNAME_INS = "hrcs_activityins";

    /**
     * 根据selectProperties和activityInsId 获取对应的实例
     */
    public static DynamicObject getActivityInsById(String selectProperties,Long activityInsId){
        // A null or empty selectProperties falls back to PROPERTIES_INS; any non-empty value
        // replaces the whole list rather than adding to it.
        String selector = PROPERTIES_INS;
        if(HRStringUtils.isNotEmpty(selectProperties)){
            selector = selectProperties;
        }
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        return insHelper.queryOne(selector,new QFilter[]{new QFilter("id","=",activityInsId)});
    }

    /**
     * 根据selectProperties和activityInsIds 获取对应的实例
     */
    public static List<DynamicObject> getActivityInsByIds(String selectProperties,List<Object> activityInsIds){
        HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        // No default selector applies here, and Arrays.asList wraps the returned array as a
        // fixed-size list, so callers cannot add or remove items.
        return Arrays.asList(insHelper.query(selectProperties,new QFilter[]{new QFilter("id","in",activityInsIds)}));
    }

    /**
     * 校验活动实例处理中状态
     */
    public static boolean checkProcessingStatus(DynamicObject activityInsItem){
        // Compares as strings, so a missing or non-string taskstatus yields false.
        return "20".equals(activityInsItem.get("taskstatus"));
    }

    /**
     * 校验活动实例处理中或待分配状态
     */
    public static boolean checkProcessingOrAssignStatus(DynamicObject activityInsItem){
        Object status = activityInsItem.get("taskstatus");
        return "20".equals(status) || "10".equals(status);
    }

    /**
     * 信息提示
     */
    public static void showErrorMessage(OperationResult operationResult,IFormView view,BeforeDoOperationEventArgs args){
        // 判断操作状态
        if (!operationResult.isSuccess()) {
            // 获取后端校验返回结果
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            // 判断是否存在校验错误
            if (!validateErrors.isEmpty()) {
                // Messages within one validate result are joined by line separators, but
                // consecutive results are appended with no separator between them.
                StringBuilder errorMsg = new StringBuilder();
                // 获取后端返回信息并显示到前端
                validateErrors.forEach(validateResult -> errorMsg
                        .append(validateResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).collect(Collectors.joining(System.lineSeparator()))));
                view.showErrorNotification(errorMsg.toString());
            }
            // Cancels on any failed result, even when there were no validation errors to show.
            args.setCancel(true);
        }
    }

}
