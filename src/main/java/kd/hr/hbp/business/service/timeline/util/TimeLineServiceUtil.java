/*
 * Static helpers for timeline records that carry startdate, enddate and iscurrentdata fields.
 * Records are grouped into TimelineDataGroup objects by the concatenated values of their logic-key
 * fields. buildTimeLineDataGroups then loads the stored rows matching any group's key values and
 * attaches them to their group. Other helpers assign ids to new records, refresh the current flag
 * against today, truncate dates to whole days, and build filters or SQL condition text from logic
 * keys. Saved rows are split into new and modify for logging, and the latest allowed end date is
 * read from an application parameter with a fixed fallback.
 */
package kd.hr.hbp.business.service.timeline.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class TimeLineServiceUtil implements TimelineConstants {

    private static final Log LOGGER = LogFactory.getLog(TimeLineServiceUtil.class);

    /**
     * Key in the application parameter map whose value holds the latest end date as a string.
     */
    private static final String LATEST_END_DATE = "latestenddate";


    /**
     * 设置数据id
     */
    public static void setNewDataIds(List<TimelineDataGroup> timelineDataGroups) {
        // Collects records from every group whose id is still 0, meaning no id has been assigned
        // yet.
        List<DynamicObject> noIdDataList = timelineDataGroups.stream().flatMap(dataGroup -> dataGroup.getDataList().stream())
                .filter(data -> data.getLong("id") == 0)
                .collect(Collectors.toList());
        if (noIdDataList.isEmpty()) {
            return;
        }
        // Ids are generated in one batch for the first record's entity type and handed out in list
        // order.
        long[] ids = ORM.create().genLongIds(noIdDataList.get(0).getDataEntityType(), noIdDataList.size());
        for (int i = 0; i < noIdDataList.size(); i++) {
            noIdDataList.get(i).set("id", ids[i]);
        }
    }

    /**
     * 保存时更新当前标识
     */
    public static void updateIsCurrentDataVal(List<DynamicObject> timelineDyList,
                                              List<DynamicObject> saveList) {
        // Truncated so the inclusive comparison below works on whole days.
        Date now = HRDateTimeUtils.truncateDate(new Date());
        for (DynamicObject timelineDy : timelineDyList) {
            Date startDate = timelineDy.getDate("startdate");
            Date endDate = timelineDy.getDate("enddate");
            // Both bounds are inclusive: with today D, a record from D to D is current, and one
            // ending D-1 is not. A record is queued only when its flag actually changes.
            if (startDate.getTime() <= now.getTime() && endDate.getTime() >= now.getTime()) {
                if (!timelineDy.getBoolean("iscurrentdata")) {
                    timelineDy.set("iscurrentdata", Boolean.TRUE);
                    // addListNoRepeat replaces a record with the same non-zero id that is already
                    // queued, instead of queuing it twice.
                    addListNoRepeat(timelineDy, saveList);
                }
            } else {
                if (timelineDy.getBoolean("iscurrentdata")) {
                    timelineDy.set("iscurrentdata", Boolean.FALSE);
                    addListNoRepeat(timelineDy, saveList);
                }
            }
        }
    }

    /**
     * 获取开始结束日期显示名
     *
     * @param dataEntityType 实体类型
     */
    public static Map<String, String> getStartDateAndEndDateDisplayName(IDataEntityType dataEntityType) {
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty startDateProp = properties.get("startdate");
        IDataEntityProperty endDateProp = properties.get("enddate");

        // 封装实体下开始/结束属性显示名
        Map<String, String> nameMap = Maps.newHashMapWithExpectedSize(2);
        nameMap.put("startdate", startDateProp.getDisplayName().getLocaleValue());
        nameMap.put("enddate", endDateProp.getDisplayName().getLocaleValue());

        return nameMap;
    }

    /**
     * 记录数据日志
     *
     * @param saveList  保存数据
     * @param removeList 删除数据
     * @param logEventId 操作日志id
     */
    public static void writeLog(DynamicObjectCollection saveList,
                                 List<DynamicObject> removeList,
                                 Long logEventId) {
        List<DynamicObject> newList = Lists.newArrayListWithExpectedSize(16);
        List<DynamicObject> modifyList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject data : saveList) {
            // Rows loaded from the database are logged as "modify" and all others as "new".
            // removeList is logged as "delete", and each kind is written only when it is
            // non-empty.
            if (data.getDataEntityState().getFromDatabase()) {
                modifyList.add(data);

            } else {
                newList.add(data);
            }
        }
        if (!newList.isEmpty()) {
            TimelineService.getInstance().writeLog("new", newList, logEventId);
        }
        if (!modifyList.isEmpty()) {
            TimelineService.getInstance().writeLog("modify", modifyList, logEventId);
        }
        if (!removeList.isEmpty()) {
            TimelineService.getInstance().writeLog("delete", removeList, logEventId);
        }
    }

    /**
     * 获取最大生效截止日期
     */
    public static Date getMaxEffEndDate() {
        // Falls back to the fixed default when the parameter set is missing, the value is empty,
        // or it cannot be parsed, so a date is always returned.
        Map<String, Object> appParam = getHBSSAppParam();
        if (appParam == null) {
            return getDefaultEndDate();
        }
        String latestEndDate = (String) appParam.get(LATEST_END_DATE);
        if (HRStringUtils.isEmpty(latestEndDate)) {
            return getDefaultEndDate();
        }
        Date endDate;
        try {
            endDate = HRDateTimeUtils.parseDate(latestEndDate);
        } catch (ParseException exception) {
            // Parse failures are logged and replaced by the default instead of being thrown to the
            // caller.
            LOGGER.error(exception);
            endDate = getDefaultEndDate();
        }
        return endDate;
    }

    /**
     * 去除时分秒毫秒，只保留年月日
     */
    public static void removeDateHMS(List<DynamicObject> dataList) {
        // Drops the time of day from both bounds so later comparisons against a truncated today
        // work by day.
        dataList.forEach(data -> {
            data.set("startdate", HRDateTimeUtils.truncateDate(data.getDate("startdate")));
            data.set("enddate", HRDateTimeUtils.truncateDate(data.getDate("enddate")));
        });
    }

    /**
     * 获取数据对应的时间轴历史数据列表
     */
    public static List<DynamicObject> getTimeLineDataList(DynamicObject data, Set<String> logicKeys) {
        // Loads full rows of the same entity that share every logic-key value with data; an
        // already saved data row is included in the result.
        QFilter qFilter = getQueryTimelineQFilter(data, logicKeys);

        String entityNumber = data.getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] timeLineDataList = helper.loadDynamicObjectArray(new QFilter[]{qFilter});

        return Arrays.asList(timeLineDataList);
    }

    /**
     * 判断数据是否存在对应的时间轴历史数据
     */
    public static boolean isExistTimelineData(DynamicObject data, Set<String> logicKeys) {
        QFilter qFilter = getQueryTimelineQFilter(data, logicKeys);

        String entityNumber = data.getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);

        return helper.isExists(qFilter);
    }

    /**
     * 获取查询时间轴数据qFilter
     */
    public static QFilter getQueryTimelineQFilter(DynamicObject data, Set<String> logicKeys) {

        // Combines one equality per logic key with AND. Reference fields compare by their id
        // through getLogicKeyVal, and an empty key set returns null.
        QFilter qFilter = null;
        for (String logicKeyField : logicKeys) {
            Object val = getLogicKeyVal(data, logicKeyField);
            if (qFilter == null) {
                qFilter = new QFilter(logicKeyField, "=", val);
            } else {
                qFilter.and(new QFilter(logicKeyField, "=", val));
            }
        }

        return qFilter;
    }

    /**
     * 获取查询时间轴数据的条件sql
     */
    public static String getQueryTimelineWhereCondition(DynamicObject data, Set<String> logicKeys) {
        QFilter qFilter = null;
        for (String logicKeyField : logicKeys) {
            // Uses each property's column alias instead of the field name, so the text refers to
            // database columns; returns null when there are no logic keys.
            IDataEntityProperty property = data.getDataEntityType().getProperties().get(logicKeyField);
            String alias = property.getAlias();
            Object val = getLogicKeyVal(data, logicKeyField);
            if (qFilter == null) {
                qFilter = new QFilter(alias, "=", val);
            } else {
                qFilter.and(new QFilter(alias, "=", val));
            }
        }
        if (qFilter == null) {
            return null;
        }
        return qFilter.toString();
    }

    /**
     * 根据逻辑键分组构造TimeLineDataGroup列表
     */
    public static List<TimelineDataGroup> buildTimeLineDataGroups(String entityNumber, Set<String> logicKeyFields, List<DynamicObject> dataList) {
        // Example: keys {person, company} with inputs (10,1), (10,1) and (11,1) give groups
        // "2:101:1" and "2:111:1". The load filter is (person=10 AND company=1) OR (person=11 AND
        // company=1), and each loaded row joins the group its key rebuilds to.
        Map<String, TimelineDataGroup> timeLineDataGroupMap = getTimeLineDataGroupMap(logicKeyFields, dataList);

        QFilter allQFilter = null;
        // 构造查询条件
        for (TimelineDataGroup timeLineDataGroup : timeLineDataGroupMap.values()) {
            // The first record stands for its group, because every member shares the same
            // logic-key values.
            DynamicObject data = timeLineDataGroup.getDataList().get(0);
            QFilter qFilter = null;
            for (String logicKeyField : logicKeyFields) {
                Object val = getLogicKeyVal(data, logicKeyField);
                if (qFilter == null) {
                    qFilter = new QFilter(logicKeyField, "=", val);
                } else {
                    qFilter.and(new QFilter(logicKeyField, "=", val));
                }
            }
            if (allQFilter == null) {
                allQFilter = qFilter;
            } else {
                allQFilter.or(qFilter);
            }
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] timeLineDataList = helper.loadDynamicObjectArray(new QFilter[]{allQFilter});
        // 填充时间轴数据
        for (DynamicObject timeLineData : timeLineDataList) {
            // The key is rebuilt exactly as in getTimeLineDataGroupMap so a stored row lands in
            // the group of the matching input; rows with no matching group are ignored.
            StringBuilder key = new StringBuilder();
            for (String logicKeyField : logicKeyFields) {
                String val = String.valueOf(getLogicKeyValToString(timeLineData, logicKeyField));
                key.append(val.length()).append(':').append(val);
            }
            TimelineDataGroup timeLineDataGroup = timeLineDataGroupMap.get(key.toString());
            if (timeLineDataGroup != null) {
                timeLineDataGroup.getTimeLineDys().add(timeLineData);
            }
        }

        // Groups come back in HashMap order, not in the order of dataList.
        return new ArrayList<>(timeLineDataGroupMap.values());
    }

    /**
     * 根据逻辑键分组构造TimeLineDataGroup列表
     */
    public static List<TimelineDataGroup> buildTimeLineDataGroupsNoTimeline(Set<String> logicKeyFields, List<DynamicObject> dataList) {
        // Same grouping as above, but no stored timeline rows are loaded, so each group's timeline
        // list is left as the group was created.
        Map<String, TimelineDataGroup> timeLineDataGroupMap = getTimeLineDataGroupMap(logicKeyFields, dataList);
        return new ArrayList<>(timeLineDataGroupMap.values());
    }

    private static Map<String, TimelineDataGroup> getTimeLineDataGroupMap(Set<String> logicKeyFields, List<DynamicObject> dataList) {

        Map<String, TimelineDataGroup> timeLineDataGroupMap = Maps.newHashMapWithExpectedSize(16);
        // 分组构造
        for (DynamicObject data : dataList) {
            StringBuilder key = new StringBuilder();
            // Each value is prefixed with its length, so (1, 11) and (11, 1) give different keys.
            for (String logicKeyField : logicKeyFields) {
                String val = String.valueOf(getLogicKeyValToString(data, logicKeyField));
                key.append(val.length()).append(':').append(val);
            }
            // getOrDefault builds a fresh group on every call, but putIfAbsent keeps only the
            // first one per key. Later records are appended to that stored group in dataList
            // order.
            TimelineDataGroup dataGroup = timeLineDataGroupMap.getOrDefault(key.toString(), new TimelineDataGroup());
            dataGroup.getDataList().add(data);
            timeLineDataGroupMap.putIfAbsent(key.toString(), dataGroup);
        }

        return timeLineDataGroupMap;
    }

    /**
     * 获取字段的String字符形式，为了给时间轴汇总数据的拼接使用
     */
    public static String getLogicKeyValToString(DynamicObject data, String logicKey) {
        // Reference fields contribute their id as a string, so the key matches whether a row holds
        // the full object or only its id.
        Object val = data.get(logicKey);
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).getString("id");
        }
        return data.getString(logicKey);
    }

    /**
     * 获取字段值，为了给时间轴汇总数据的查询使用
     */
    public static Object getLogicKeyVal(DynamicObject data, String logicKey) {
        // Returns the referenced id instead of the object, so equality filters compare the stored
        // key column.
        Object val = data.get(logicKey);
        if (val instanceof DynamicObject) {
            return ((DynamicObject) val).get("id");
        }
        return val;
    }

    private static Map<String, Object> getHBSSAppParam() {
        // Reads the parameters of the application with the id given here, for the root parameter
        // org, through the cache.
        AppParam appParam = new AppParam("XYRL3+A8Z+Z", ParameterOrgUtils.getParamRootOrgId());
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    private static Date getDefaultEndDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based. set does not reset milliseconds, and truncateDate
        // removes them along with the time of day.
        calendar.set(2999, 11, 31, 0, 0, 0);
        return HRDateTimeUtils.truncateDate(calendar.getTime());
    }

    /**
     * 添加到集合中，如果已存在重复的，则替换
     */
    public static void addListNoRepeat(DynamicObject data, List<DynamicObject> addList) {

        // Matches on a non-zero id and replaces only the first match. Records with id 0 are always
        // appended, so two unsaved records never replace each other: adding id 5 twice keeps one
        // entry, while adding two id-0 records keeps both.
        boolean repeat = false;
        for (int i = 0; i < addList.size(); i++) {
            DynamicObject dy = addList.get(i);
            if (dy.getLong("id") != 0 && dy.getLong("id") == data.getLong("id")) {
                // 重复数据替换
                addList.set(i, data);
                repeat = true;
                break;
            }
        }
        if (!repeat) {
            addList.add(data);
        }
    }

}
