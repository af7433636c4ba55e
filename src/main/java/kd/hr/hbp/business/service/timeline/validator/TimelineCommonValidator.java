/*
 * Validates time-segment (timeline) records before they are saved, covered or deleted, and either
 * returns localized error text or records failures in a TimelineHandlerResult. validateData checks
 * the entity configuration first and then runs six per-row checks in a fixed order, adding each
 * error on its own line. validateDataForModify and validateDataForAdd compare one row against the
 * existing list of segments and its neighbours, using the entity's overlap mode, cover flag and
 * start-date limit. validateDeleteDataRef asks the platform's base-data reference checker whether
 * rows about to be removed are still referenced, and turns each hit into a message naming the
 * referencing entity and field. The date display names and the maximum end date are fixed at
 * construction and shared by every check.
 */
package kd.hr.hbp.business.service.timeline.validator;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 操作验证服务
 * 1.结构化验证
 * 2.操作验证
 */
public class TimelineCommonValidator implements TimelineConstants {
    /**
     * Display names of the start and end date fields, filled into the messages; the per-row checks
     * always read the fixed properties "startdate" and "enddate" no matter what these names are.
     */
    private final String startDateName;
    private final String endDateName;
    /**
     * Upper bound for any end date, used by validateEndDate; it must be non-null before that check
     * runs.
     */
    private final Date maxEffEndDate;


    /**
     * Reads both date display names from the entity metadata and gets the system-wide maximum end
     * date, so messages match the form's labels.
     */
    public TimelineCommonValidator(IDataEntityType dataEntityType) {
        Map<String, String> dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(dataEntityType);
        this.startDateName = dateDisplayNameMap.get("startdate");
        this.endDateName = dateDisplayNameMap.get("enddate");
        this.maxEffEndDate = TimeLineServiceUtil.getMaxEffEndDate();
    }

    /**
     * Takes the names and the maximum end date from the caller, without reading metadata.
     */
    public TimelineCommonValidator(String startDateName, String endDateName, Date maxEffEndDate) {
        this.startDateName = startDateName;
        this.endDateName = endDateName;
        this.maxEffEndDate = maxEffEndDate;
    }


    /**
     * 数据验证
     *
     * @param entityConfig 实体配置
     * @param objs         数据
     * @return 验证错误
     */
    public String validateData(TimelineEntityConf entityConfig, DynamicObject[] objs) {
        StringBuilder errorMsg = new StringBuilder();
        // A missing logic key makes every later per-row check meaningless, so the method returns
        // this single message and checks no rows.
        String error = validateEntityConfig(entityConfig);
        if (HRStringUtils.isNotEmpty(error)) {
            errorMsg.append(error);
            return errorMsg.toString();
        }

        // Each row runs through all six checks even after one fails, so a single row can add
        // several lines. An empty array returns an empty string, which means no errors.
        for (DynamicObject obj : objs) {
            error = validateStartDateMustInput(obj, entityConfig);
            appendError(error, errorMsg);

            error = validateEndDateMustInput(obj, entityConfig);
            appendError(error, errorMsg);

            error = validateDateRange(obj);
            appendError(error, errorMsg);

            error = validateEndDate(obj);
            appendError(error, errorMsg);

            error = validateLogicKeyValIsNull(obj, entityConfig);
            appendError(error, errorMsg);

            error = validateLogicKeyModify(obj, entityConfig);
            appendError(error, errorMsg);
        }
        return errorMsg.toString();
    }

    /**
     * Skips null or empty results, so only real errors are added, each ending in a carriage return
     * and line feed.
     */
    private void appendError(String error, StringBuilder errorMsg) {
        if (HRStringUtils.isNotEmpty(error)) {
            errorMsg.append(error).append("\r\n");
        }
    }


    /**
     * 实体配置校验
     * 校验实体是否配置逻辑主键
     */
    public String validateEntityConfig(TimelineEntityConf entityConfig) {
        // A null config, a null logic-key list and an empty one are all rejected the same way, and
        // later methods call getLogicKey without a null check.
        if (entityConfig == null || entityConfig.getLogicKey() == null || entityConfig.getLogicKey().isEmpty()) {
            return ResManager.loadKDString("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。", "TimelineCommonValidator_03",
                    "hrmp-hbp-business", new Object[0]);
        }
        return null;
    }

    /**
     * 校验开始日期必填
     * 1.开始日期非空
     */
    public String validateStartDateMustInput(DynamicObject data, TimelineEntityConf entityConfig) {
        Date startDate = data.getDate("startdate");
        // Under the INTERRUPTION_OVERLAP model a missing start date is allowed; every other model
        // requires it. validateEndDateMustInput below follows the same rule for the end date.
        if (TimelineModelTypeEnum.INTERRUPTION_OVERLAP != entityConfig.getModelTypeEnum() && startDate == null) {
            return String.format(ResManager.loadKDString("%s不能为空。", "TimelineCommonValidator_00",
                    "hrmp-hbp-business", new Object[0]), startDateName);
        }
        return null;
    }

    /**
     * 校验结束日期必填
     * 1.结束日期非空
     */
    public String validateEndDateMustInput(DynamicObject data, TimelineEntityConf entityConfig) {
        Date endDate = data.getDate("enddate");
        if (TimelineModelTypeEnum.INTERRUPTION_OVERLAP != entityConfig.getModelTypeEnum() && endDate == null) {
            return String.format(ResManager.loadKDString("%s不能为空。", "TimelineCommonValidator_00",
                    "hrmp-hbp-business", new Object[0]), endDateName);
        }
        return null;
    }

    /**
     * 校验起止时间范围
     * 1.终止日期>=开始日期
     */
    public String validateDateRange(DynamicObject data) {
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");
        // Runs only when both dates are present, because missing dates are reported by the
        // must-input checks. Equal dates pass, so a one-day segment is valid.
        if (endDate != null && startDate != null && startDate.getTime() > endDate.getTime()) {
            return String.format(ResManager.loadKDString("%1$s应晚于或等于当前%2$s。",
                    "TimelineCommonValidator_02", "hrmp-hbp-business", new Object[0]), endDateName, startDateName);
        }
        return null;
    }

    /**
     * 校验结束日期有效性
     */
    public String validateEndDate(DynamicObject data) {
        Date endDate = data.getDate("enddate");
        // Compares epoch milliseconds, so an end date exactly equal to the maximum passes and one
        // that is a single millisecond later fails.
        if (endDate != null && endDate.getTime() > maxEffEndDate.getTime()) {
            return String.format(ResManager.loadKDString("%1$s不能大于系统设置的最大失效日期%2$s。",
                    "TimelineCommonValidator_06", "hrmp-hbp-business", new Object[0]), endDateName, HRDateTimeUtils.formatDate(maxEffEndDate));

        }
        return null;
    }

    /**
     * 校验逻辑主键不为空
     */
    public String validateLogicKeyValIsNull(DynamicObject data, TimelineEntityConf entityConfig) {
        // Stops at the first missing key and returns one generic message without naming the field.
        for (String logicKey : entityConfig.getLogicKey()) {
            Object value = data.get(logicKey);
            // A value counts as filled unless it is null, a Long equal to 0, or an empty String.
            // For example, 0L and "" fail, while 5L and "A" pass.
            if (value != null && (!(value instanceof Long) || (Long) value != 0) && !(value instanceof String && HRStringUtils.isEmpty((String) value))) {
                continue;
            }
            return ResManager.loadKDString("逻辑主键字段值不能为空。", "TimelineCommonValidator_04", "hrmp-hbp-business", new Object[0]);
        }
        return null;
    }

    /**
     * 校验逻辑主键不能被修改
     */
    public String validateLogicKeyModify(DynamicObject data, TimelineEntityConf entityConfig) {
        // Only rows loaded from the database can have a changed logic key. New rows skip this
        // check and return null.
        if (data.getDataEntityState().getFromDatabase()) {
            for (IDataEntityProperty prop : data.getDataEntityState().getBizChangedProperties()) {
                String propNum = prop.getName();
                // A reference property can be reported under its id column name. For example,
                // "org_id" becomes "org" so it matches the logic-key entry written without the
                // suffix.
                if ((prop instanceof LongProp)
                        && ((LongProp) prop).isRefId() && propNum.endsWith("_id")) {
                    propNum = propNum.substring(0, propNum.length() - 3);
                }
                if (entityConfig.getLogicKey().contains(propNum)) {
                    return ResManager.loadKDString("逻辑主键字段的值不能被修改。", "TimelineCommonValidator_05",
                            "hrmp-hbp-business", new Object[0]);
                }
            }
        }
        return null;
    }

    /**
     * 校验修改数据
     */
    public boolean validateDataForModify(DynamicObject data, List<DynamicObject> timelineList, TimelineEntityConf entityConfig,
                                         Map<String, String> dateDisplayNameMap, Date maxEndDate, TimelineHandlerResult result) {
        // With no existing segments there are no neighbours to clash with, so the row passes.
        if (timelineList.isEmpty()) {
            return true;
        }
        boolean validateResult = true;
        int index;
        // Finds the row's position by id. If no id matches, index ends equal to the list size, so
        // before becomes the last entry and after stays null.
        for (index = 0; index < timelineList.size(); index++) {
            if (data.getLong("id") == timelineList.get(index).getLong("id")) {
                break;
            }
        }
        DynamicObject before = null;
        DynamicObject after = null;
        // Neighbours are chosen by list position. For example, with three segments and a match at
        // index 1, before is index 0 and after is index 2.
        if (index > 0) {
            before = timelineList.get(index - 1);
        }
        if (index < timelineList.size() - 1) {
            after = timelineList.get(index + 1);
        }
        String startDateName = dateDisplayNameMap.get("startdate");
        String endDateName = dateDisplayNameMap.get("enddate");
        // These ordering checks apply only when covering is off. Once one of them fails,
        // validateResult blocks the later ones, so each row adds at most one ordering message.
        if (!entityConfig.getCover()) {
            // The row fails if it starts no later than the previous segment's start and ends no
            // earlier than the next segment's end, which means it would swallow both neighbours.
            if (before != null && after != null && data.getDate("startdate").getTime() <= before.getDate("startdate").getTime() && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(data);
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s/%2$s不可与前后两段日期完全重叠。", "TimeLineServiceUtil_3", "hrmp-hbp-business", new Object[0]), startDateName, endDateName));
            }
            // With covering off, the start date must stay strictly after the previous segment's
            // start date.
            if (validateResult && before != null && data.getDate("startdate").getTime() <= before.getDate("startdate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(data);
                String tipsDate = HRDateTimeUtils.formatDate(before.getDate("startdate"));
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s不可早于等于%2$s。", "TimeLineServiceUtil_4", "hrmp-hbp-business", new Object[0]), startDateName, tipsDate));
            }
            // The end date must stay strictly before the next segment's end date.
            if (validateResult && after != null && data.getDate("enddate").getTime() >= after.getDate("enddate").getTime()) {
                validateResult = false;
                result.getFailDataList().add(data);
                String tipsDate = HRDateTimeUtils.formatDate(after.getDate("enddate"));
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s不可晚于等于%2$s。", "TimeLineServiceUtil_2", "hrmp-hbp-business", new Object[0]), endDateName, tipsDate));
            }
        }
        // Under NOINTERRUPTION_NOOVERLAP the last segment must keep the maximum end date. This
        // check runs even when covering is on or an ordering check has already failed, so it can
        // add a second failure for the same row.
        if (index == timelineList.size() - 1 && entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP && data.getDate("enddate").getTime() != maxEndDate.getTime()) {
            validateResult = false;
            result.getFailDataList().add(data);
            result.getErrorMsgList().add(String.format(ResManager.loadKDString("最后一段%s不可调整。", "TimeLineServiceUtil_5", "hrmp-hbp-business", new Object[0]), endDateName));
        }
        return validateResult;
    }

    /**
     * 校验新增数据
     */
    public boolean validateDataForAdd(DynamicObject data, List<DynamicObject> timelineList, TimelineEntityConf entityConfig,
                                      Map<String, String> dateDisplayNameMap, Date maxEndDate,
                                      boolean fromSDK, TimelineHandlerResult result) {
        String startDateName = dateDisplayNameMap.get("startdate");
        String endDateName = dateDisplayNameMap.get("enddate");
        // The first segment of an empty timeline under NOINTERRUPTION_NOOVERLAP must end exactly
        // on maxEndDate, unless the call is marked fromSDK.
        if (timelineList.isEmpty()) {
            if (!fromSDK && entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
                    && data.getDate("enddate").getTime() != maxEndDate.getTime()) {
                result.getFailDataList().add(data);
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("第一条数据的%1$s只能为%2$s。", "TimeLineServiceUtil_7", "hrmp-hbp-business", new Object[0]), endDateName, HRDateTimeUtils.formatDate(maxEndDate)));
                return false;
            }
            return true;
        }

        boolean validateResult = true;
        // Index 0 is treated as the earliest existing segment.
        DynamicObject firstDy = timelineList.get(0);
        // When there is no start-date limit, a new row may not start before the earliest existing
        // start date.
        if (!entityConfig.getStartDateLimit()) {
            String firstStartDateStr = HRDateTimeUtils.formatDate(firstDy.getDate("startdate"));
            if (data.getDate("startdate").before(firstDy.getDate("startdate"))) {
                result.getFailDataList().add(data);
                result.getErrorMsgList().add(String.format(ResManager.loadKDString("新增数据不可早于最早%1$s%2$s。", "TimeLineServiceUtil_1", "hrmp-hbp-business", new Object[0]), startDateName, firstStartDateStr));
                validateResult = false;
            }
        }

        // This is the day before the earliest start. Under NOINTERRUPTION_NOOVERLAP with the limit
        // on, a row that starts earlier must end on or after this day so that no gap is left. For
        // example, if the earliest start is day 10, this is day 9; a row from day 1 to day 8
        // fails, and a row from day 1 to day 9 passes.
        Date dayBeforeFirstStart = HRDateTimeUtils.addDay(firstDy.getDate("startdate"), -1L);
        if (entityConfig.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP
                && entityConfig.getStartDateLimit()
                && data.getDate("startdate").before(firstDy.getDate("startdate"))
                && data.getDate("enddate").getTime() < dayBeforeFirstStart.getTime()) {
            String dayBeforeFirstStartStr = HRDateTimeUtils.formatDate(dayBeforeFirstStart);
            result.getFailDataList().add(data);
            result.getErrorMsgList().add(String.format(ResManager.loadKDString("%1$s必须晚于等于%2$s。", "TimeLineServiceUtil_6", "hrmp-hbp-business", new Object[0]), endDateName, dayBeforeFirstStartStr));
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 校验覆盖数据被引用问题
     */
    public boolean validateCoverDataRef(DynamicObject data, List<DynamicObject> deleteDataList, TimelineHandlerResult result) {
        // The covering row passes only if none of the rows it would remove is still referenced.
        List<Long> failIds = validateDeleteDataRef(data, deleteDataList, result);
        return failIds.isEmpty();
    }

    /**
     * 校验被删除数据引用关系
     */
    public List<Long> validateDeleteDataRef(DynamicObject data, List<DynamicObject> deleteDataList, TimelineHandlerResult result) {
        List<Long> failIds = Lists.newArrayListWithCapacity(16);
        // Returns an empty list at once, so with nothing to delete the reference checker is never
        // called.
        if (deleteDataList.isEmpty()) {
            return failIds;
        }

        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // The first row's entity type is used for every id, so all rows must share one type, and
        // that type must be base data for the cast below.
        IDataEntityType dataEntityType = deleteDataList.get(0).getDataEntityType();
        Object[] deleteIds = deleteDataList.stream().map(deleteData -> deleteData.getLong("id")).toArray();
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) dataEntityType, deleteIds);
        if (checkResult != null && !checkResult.isEmpty()) {
            // Maps id to row, which is used only when reporting deleted rows. Ids must be unique,
            // because Collectors.toMap throws IllegalStateException on a duplicate key.
            final Map<Object, DynamicObject> deleteDataMap = deleteDataList.stream().collect(Collectors.toMap(deleteData -> deleteData.get("id"), Function.identity()));
            checkResult.forEach((id, refResult) -> {
                if (refResult.isRefence()) {
                    failIds.add((Long) id);

                    // If a covering row is given, that row is reported once for each referenced
                    // id, with the cover message. Otherwise each referenced deleted row is
                    // reported with the delete message.
                    if (data != null) {
                        result.getFailDataList().add(data);
                        result.getErrorMsgList().add(buildRefMessage(false, refResult));
                    } else {
                        result.getFailDataList().add(deleteDataMap.get(id));
                        result.getErrorMsgList().add(buildRefMessage(true, refResult));
                    }
                }
            });
            return failIds;
        }
        return failIds;
    }

    /**
     * 构建引用错误信息
     *
     * @param isDelete  是否删除操作
     * @param refResult 引用结果
     */
    private String buildRefMessage(boolean isDelete, BaseDataCheckRefrenceResult refResult) {
        // Gets the referencing entity from the reference key to put its display name in the
        // message.
        MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refResult.getRefenceKey().getRefEntityKey());
        String billName = refMainType.getDisplayName().toString();

        String tableName = refResult.getRefenceKey().getRefTable();
        String fieldName = refResult.getRefenceKey().getRefCol();
        // Looks for the field whose table and column match the reference. If none matches,
        // fieldName keeps the raw column name from the reference key.
        for (IDataEntityProperty property : refMainType.getAllFields().values()) {
            if (equalsFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
            if (equalsMulBasedataFieldName(property, tableName, fieldName)) {
                fieldName = property.getDisplayName().toString();
                break;
            }
        }
        if (isDelete) {
            return String.format(ResManager.loadKDString("“%1$s”的字段“%2$s”引用了此数据，无法删除。",
                    "TimelineCommonValidator_08", "hrmp-hbp-business", new Object[0]), billName, fieldName);
        } else {
            return String.format(ResManager.loadKDString("该段数据已被“%1$s”的“%2$s”字段引用，无法覆盖和删除。",
                    "TimelineCommonValidator_07", "hrmp-hbp-business", new Object[0]), billName, fieldName);
        }
    }

    /**
     * Matches an ordinary field by column alias, ignoring case, and by table. A field with a table
     * group lives in the parent table name plus "_" plus the group, so that combined name is
     * compared.
     */
    private boolean equalsFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        if (!(property instanceof IFieldHandle) || property.getParent() == null || property.getParent().getAlias() == null) {
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(property.getAlias(), fieldName)) {
            return false;
        }
        String propTableName = property.getParent().getAlias();
        if (StringUtils.isNotBlank(property.getTableGroup())) {
            propTableName = propTableName + "_" + property.getTableGroup();
        }
        return StringUtils.equalsIgnoreCase(propTableName, tableName);
    }

    /**
     * A multi-select base-data field keeps its values in its item type's table, so it matches when
     * that table's alias equals the reference table and the reference column is "fbasedataid",
     * both ignoring case.
     */
    private boolean equalsMulBasedataFieldName(IDataEntityProperty property, String tableName, String fieldName) {
        if (!(property instanceof MulBasedataProp)) {
            return false;
        }
        MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
        if (mulBasedataProp.getItemType() == null || mulBasedataProp.getItemType().getAlias() == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(fieldName, "fbasedataid") && StringUtils.equalsIgnoreCase(tableName, mulBasedataProp.getItemType().getAlias());
    }
}
