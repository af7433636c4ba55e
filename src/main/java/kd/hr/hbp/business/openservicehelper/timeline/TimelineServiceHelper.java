/*
 * Provides static entry points for timeline-modelled HR entities: a check whether an entity's form
 * metadata inherits from the timeline template, pass-through queries, and batch add, update and
 * delete. All three write methods follow one path. They fetch the entity's timeline configuration,
 * validate the data packages (add and update only), get a handler from the factory, and group the
 * packages by the configured logic key. They then run the handler's batch operation and turn its
 * result into an HrApiResponse. Single-record variants wrap their argument in a one-element array
 * or list and pass it to the batch form. Exceptions inside the write path never escape; they
 * become a failed response that carries the exception message.
 */
package kd.hr.hbp.business.openservicehelper.timeline;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.ITimelineHandler;
import kd.hr.hbp.business.service.timeline.TimelineHandlerFactory;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.util.TimelineAttachmentUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkService;

/**
 * HR时间轴模型 服务ServiceHelper类
 */
@SdkService(name = "HR时间轴模型服务")
public class TimelineServiceHelper {

    /**
     * 是否为时间轴的实体
     *
     * @param entityNumber 实体标识
     */
    public static Boolean isInheritTpl(String entityNumber){
        // A blank number returns false at once, with no metadata query.
        if(HRStringUtils.isBlank(entityNumber)){
            return Boolean.FALSE;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        QFilter entityFilter = new QFilter("number", "=", entityNumber);
        // Only the inheritpath field is read from the bos_formmeta row whose number matches. If
        // there is no row, the entity is unknown and the result is false.
        DynamicObject dynamicObject = helper.queryOriginalOne("inheritpath", new QFilter[]{ entityFilter });
        if(dynamicObject==null){
            return Boolean.FALSE;
        }
        String inheritPath = dynamicObject.getString("inheritpath");
        if(HRStringUtils.isBlank(inheritPath)){
            return Boolean.FALSE;
        }
        // inheritpath is a comma-separated list of ancestor form ids. For "a,b" the next query
        // asks whether a or b is the form numbered hbp_bd_timelinemintpl, so a match anywhere in
        // the chain gives true.
        List<String> inheritpathList = Arrays.stream(inheritPath.split(",")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", inheritpathList);
        qFilter.and("number", "=", "hbp_bd_timelinemintpl");
        return helper.isExists(new QFilter[]{ qFilter });
    }

    /**
     * 批量调用是否为时间轴的实体
     *
     * @param entityNumbers 实体标识集合
     */
    public static Map<String,Boolean> isInheritTpls(Set<String> entityNumbers){
        // Null or empty input returns null rather than an empty map, so callers must check for
        // null.
        if(entityNumbers==null || entityNumbers.size()==0){
            return null;
        }
        HashMap<String, Boolean> result = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        QFilter entityFilter = new QFilter("number", "in", entityNumbers);
        // One query fetches number and inheritpath for every requested entity. The template
        // existence check below still runs once for each entity whose path is not blank.
        DynamicObjectCollection collection = helper.queryOriginalCollection("number,inheritpath", new QFilter[]{ entityFilter });
        if(collection==null|| collection.size()==0){
            // If there are no metadata rows at all, every requested number maps to false.
            entityNumbers.forEach(number->{
                result.put(number, Boolean.FALSE);
            });
            return result;
        }
        for(DynamicObject dynamicObject:collection){
            String inheritPath = dynamicObject.getString("inheritpath");
            if(HRStringUtils.isBlank(inheritPath)){
                result.put(dynamicObject.getString("number"),Boolean.FALSE);
                continue;
            }
            List<String> inheritpathList = Arrays.stream(inheritPath.split(",")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", inheritpathList);
            qFilter.and("number", "=", "hbp_bd_timelinemintpl");
            result.put(dynamicObject.getString("number"), helper.isExists(new QFilter[]{ qFilter }));
            // Matched numbers are removed from the caller's set, so the set passed in must be
            // mutable. Numbers with a blank path skip this removal, but they already map to false.
            entityNumbers.remove(dynamicObject.getString("number"));
        }
        // The set now holds numbers that had no metadata row, plus blank-path ones. All of them
        // are put as false, so every requested number gets an entry.
        if (entityNumbers.size() > 0) {
            entityNumbers.forEach(number -> {
                result.put(number, Boolean.FALSE);
            });
        }
        return result;
    }

    /**
     * 获取实体实际实现的元数据配置
     *
     * @param entityNumber 实体标识
     */
    public static TimelineEntityConf queryTimelineEntityConf(String entityNumber) {
        return TimelineService.getInstance().getEntityConfig(entityNumber);
    }

    /**
     * 根据逻辑键信息查询时间轴记录集
     *
     * @param entityNumber     实体标识
     * @param logicKeyValsList 逻辑键与值，如 [{ "id":1001}]
     */
    public static List<DynamicObject> queryTimespanByLogicKey(String entityNumber,
                                                              List<Map<String, Object>> logicKeyValsList) {
        // The list is forwarded unchanged; each map pairs logic key field names with values, as in
        // the parameter example.
        return TimelineService.getInstance().queryTimespanByLogicKey(entityNumber, logicKeyValsList);
    }

    /**
     * 根据过滤条件查询时间轴记录集
     *
     * @param entityNumber 实体标识
     * @param qfilter      过滤条件
     */
    public static List<DynamicObject> queryTimespanByQFilter(String entityNumber,
                                                              QFilter qfilter) {
        return TimelineService.getInstance().queryTimespanByQFilter(entityNumber, qfilter);
    }

    /**
     * 新增时间轴
     *
     * @param entityNumber 实体标识
     * @param obj          数据包
     */
    public static HrApiResponse<TimelineResultInfo> createTimespan(String entityNumber, DynamicObject obj) {
        // A single package becomes a one-element batch, so it gets the same validation and error
        // handling as createTimespans.
        return createTimespans(entityNumber, new DynamicObject[]{ obj });
    }

    /**
     * 批量新增时间轴
     *
     * @param entityNumber 实体标识
     * @param objs         数据包数组
     */
    public static HrApiResponse<TimelineResultInfo> createTimespans(String entityNumber, DynamicObject[] objs) {
        // An empty batch fails before any configuration lookup or validation.
        if (objs == null || objs.length == 0) {
            return HrApiResponse.fail("Entrance parameter objs is null");
        }
        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            // The validator is built from the first package's entity type, so all packages in the
            // batch are expected to share that type.
            TimelineCommonValidator validator = new TimelineCommonValidator(objs[0].getDataEntityType());
            String errorMsg = validator.validateData(entityConfig, objs);
            if (HRStringUtils.isNotBlank(errorMsg)) {
                return HrApiResponse.fail(errorMsg);
            }

            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);

            // Packages are grouped by the entity's configured logic key before the handler sees
            // them. The handler therefore works on groups, not on single packages.
            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber,
                    entityConfig.getLogicKey(), Arrays.stream(objs).collect(Collectors.toList()));

            TimelineHandlerResult handlerResult = timelineHandler.addBatch(timelineDataGroups);
            if (handlerResult == null) {
                return HrApiResponse.fail("handlerResult is null");
            }
            // Rows split off a stored row are saved by the handler; their copied attachments here.
            TimelineAttachmentUtil.saveAttachments(handlerResult.getAttachmentBos());
            // A result with errors still returns the result info along with the per-record
            // message, so callers can see which records were written.
            if (handlerResult.hasError()) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                        buildErrorMsg(handlerResult),buildTimelineResultInfo(handlerResult));
            }
            return HrApiResponse.success(buildTimelineResultInfo(handlerResult));
        } catch (Exception exception) {
            // Any failure in lookup, validation, grouping or the handler ends here as a failed
            // response carrying only the exception message.
            return HrApiResponse.fail(exception.getMessage());
        }
    }

    /**
     * 更新时间轴
     *
     * @param entityNumber 实体标识
     * @param obj          数据包
     */
    public static HrApiResponse<TimelineResultInfo> updateTimespan(String entityNumber, DynamicObject obj) {
        return updateTimespans(entityNumber, new DynamicObject[]{ obj });
    }

    /**
     * 批量更新时间轴
     *
     * @param entityNumber 实体标识
     * @param objs         数据包数组
     */
    public static HrApiResponse<TimelineResultInfo> updateTimespans(String entityNumber, DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return HrApiResponse.fail("Entrance parameter objs is null");
        }

        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            TimelineCommonValidator validator = new TimelineCommonValidator(objs[0].getDataEntityType());
            String errorMsg = validator.validateData(entityConfig, objs);
            if (HRStringUtils.isNotBlank(errorMsg)) {
                return HrApiResponse.fail(errorMsg);
            }
            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);

            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber,
                    entityConfig.getLogicKey(), Arrays.stream(objs).collect(Collectors.toList()));

            // These are the same steps as the add path; only the handler call differs.
            TimelineHandlerResult handlerResult = timelineHandler.modifyBatch(timelineDataGroups);
            if (handlerResult == null) {
                return HrApiResponse.fail("handlerResult is null");
            }
            TimelineAttachmentUtil.saveAttachments(handlerResult.getAttachmentBos());
            if (handlerResult.hasError()) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(),
                                             buildErrorMsg(handlerResult),buildTimelineResultInfo(handlerResult));
            }
            return HrApiResponse.success(buildTimelineResultInfo(handlerResult));
        } catch (Exception exception) {
            return HrApiResponse.fail(exception.getMessage());
        }
    }


    /**
     * 删除时间轴记录
     *
     * @param entityNumber 实体标识
     * @param id           数据id
     */
    public static HrApiResponse<TimelineResultInfo> deleteTimespan(String entityNumber, Long id) {
        // A single id becomes a one-element list and goes through the batch delete.
        return deleteTimespans(entityNumber, Collections.singletonList(id));
    }

    /**
     * 批量删除时间轴记录
     *
     * @param entityNumber 实体标识
     * @param ids          数据id列表
     */
    public static HrApiResponse<TimelineResultInfo> deleteTimespans(String entityNumber, List<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return HrApiResponse.fail("Entrance parameter ids is null");
        }
        try {
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            ITimelineHandler timelineHandler = TimelineHandlerFactory.getTimelineHandlerForSDK(entityNumber, entityConfig);

            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
            // Delete has no validator step: the packages are loaded from the database by id and
            // then grouped the same way as new data.
            DynamicObject[] objs = helper.loadDynamicObjectArray(ids.toArray());

            List<TimelineDataGroup> timelineDataGroups = TimeLineServiceUtil.buildTimeLineDataGroups(entityNumber,
                    entityConfig.getLogicKey(), Arrays.stream(objs).collect(Collectors.toList()));

            TimelineHandlerResult handlerResult = timelineHandler.deleteBatch(timelineDataGroups);
            if (handlerResult == null) {
                return HrApiResponse.fail("handlerResult is null");
            }
            if (handlerResult.hasError()) {
                return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), buildErrorMsg(handlerResult),
                                           buildTimelineResultInfo(handlerResult));
            }
            return HrApiResponse.success(buildTimelineResultInfo(handlerResult));

        } catch (Exception exception) {
            return HrApiResponse.fail(exception.getMessage());
        }

    }

    /**
     * Failed packages and error messages are paired by index, so the two lists must have the same
     * length and order. Each line reads "id: message" and ends with CRLF, for example "1001:
     * msg\r\n".
     */
    private static String buildErrorMsg(TimelineHandlerResult handlerResult){
        StringBuilder errorMsg=new StringBuilder();
        for (int i = 0; i < handlerResult.getFailDataList().size(); i++) {
            DynamicObject errorDy = handlerResult.getFailDataList().get(i);
            errorMsg.append(errorDy.getString("id")).append(": ").append(handlerResult.getErrorMsgList().get(i)).append("\r\n");
        }
        return errorMsg.toString();
    }

    private static TimelineResultInfo buildTimelineResultInfo(TimelineHandlerResult handlerResult){
        // The handler's new-or-modified packages are split by whether their entity state marks
        // them as loaded from the database. The handler's removed ids are copied as the deleted
        // ids.
        TimelineResultInfo timelineResultInfo=new TimelineResultInfo();
        timelineResultInfo.setIdsOfAdd(handlerResult.getNewOrModifyDataList().stream().filter(dy->!dy.getDataEntityState().getFromDatabase()).map(dy->dy.getLong("id")).collect(Collectors.toList()));
        timelineResultInfo.setIdsOfModify(handlerResult.getNewOrModifyDataList().stream().filter(dy->dy.getDataEntityState().getFromDatabase()).map(dy->dy.getLong("id")).collect(Collectors.toList()));
        timelineResultInfo.setIdsOfDel(handlerResult.getRemoveIds());
        return timelineResultInfo;
    }

}
