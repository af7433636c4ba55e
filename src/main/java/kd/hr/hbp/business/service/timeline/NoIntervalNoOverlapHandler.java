/*
 * Keeps one entity's timeline records back to back, with no gaps and no overlaps, when records are
 * added, modified or deleted. Every add and modify overload wraps its input into TimelineDataGroup
 * lists and passes them to newOrModifyData. That method validates each incoming record, trims,
 * splits or removes the neighbouring records on the sorted timeline, and collects what must be
 * saved and removed into a TimelineHandlerResult. Every delete overload ends in deleteData, which
 * stretches each deleted record's predecessor over the freed span. Both paths only log, save and
 * delete through helper when noDB is false; otherwise the caller receives the computed changes
 * without any database write.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.util.TimelineAttachmentUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 时间轴处理器（无间断无重叠）
 */
public class NoIntervalNoOverlapHandler implements ITimelineHandler, TimelineConstants {
    // 时间轴实体服务
    private final HRBaseServiceHelper helper;

    // 时间轴实体配置
    private final TimelineEntityConf entityConfig;

    // 是否来自操作
    private final boolean fromOp;

    // 是否来自SDK
    private final boolean fromSDK;

    // 记录日志用到的eventId
    private final Long logEventId;

    /**
     * Marker end date taken from TimeLineServiceUtil.getMaxEffEndDate(). It is given to whichever
     * record becomes the last on a timeline, and it is also passed to the validator.
     */
    private final Date maxEndDate;

    // 存储开始时间和结束时间的名称
    private final Map<String, String> dateDisplayNameMap;

    private final TimelineCommonValidator validator;

    /**
     * entityNumber drives both the persistence helper and the metadata lookup. All handler state
     * is therefore fixed to that one entity for the life of the instance.
     */
    public NoIntervalNoOverlapHandler(String entityNumber, TimelineEntityConf entityConfig,
                                      boolean fromOp, boolean fromSDK,
                                      Long logEventId) {
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.entityConfig = entityConfig;
        this.fromOp = fromOp;
        this.fromSDK = fromSDK;
        this.logEventId = logEventId;
        this.maxEndDate = TimeLineServiceUtil.getMaxEffEndDate();

        // The map is read with the keys "startdate" and "enddate". The validator gets those
        // display names for its messages along with maxEndDate.
        this.dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new TimelineCommonValidator(dateDisplayNameMap.get("startdate"), dateDisplayNameMap.get("enddate"), maxEndDate);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys) {
        // noDB false means the computed changes are also written to the database.
        return add(data, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        // A single record takes the same path as a batch: a one-element list in a one-element
        // group.
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        return addBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups) {
        return addBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        // isModify false selects the add-side validation in handleCurTimeLineDataList.
        return newOrModifyData(timelineDataGroups, false, noDB);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys) {
        return addBatchInSameTimeline(dataList, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB) {
        // One group stands for one timeline. Every record in dataList is placed onto the same
        // timelineDys.
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return newOrModifyData(timelineDataGroups, false, noDB);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys) {
        return modify(data, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB) {
        List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
        dataList.add(data);
        return modifyBatchInSameTimeline(dataList, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups) {
        return modifyBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        // isModify true selects modify validation and enables handleModifyTimelineContinuous.
        return newOrModifyData(timelineDataGroups, true, noDB);
    }


    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList,
                                                           List<DynamicObject> timelineDys) {
        return modifyBatchInSameTimeline(dataList, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList,
                                                           List<DynamicObject> timelineDys, boolean noDB) {
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return newOrModifyData(timelineDataGroups, true, noDB);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys) {
        return delete(deleteId, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB) {
        List<Long> deleteIds = Lists.newArrayListWithExpectedSize(1);
        deleteIds.add(deleteId);
        return deleteBatchInSameTimeline(deleteIds, timelineDys, noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups) {
        return deleteBatch(timelineDataGroups, false);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        return deleteData(timelineDataGroups, noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                           List<DynamicObject> timelineDys) {
        return deleteBatchInSameTimeline(deleteIds, timelineDys, false);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                           List<DynamicObject> timelineDys, boolean noDB) {
        // Full records are loaded by id because deleteData needs each deleted record's end date
        // and id. Ids with no stored record simply do not appear in the array.
        DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});
        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        return deleteBatch(timelineDataGroups, noDB);
    }

    /**
     * 新增和修改合并
     *
     * @param timelineDataGroups 一笔或者多笔时间轴数据
     * @param isModify           true 修改 false 新增
     * @param noDB               true 不做数据库 false 做数据库
     * @return 处理结果
     */
    private TimelineHandlerResult newOrModifyData(List<TimelineDataGroup> timelineDataGroups, boolean isModify,
                                                  boolean noDB) {
        // saveList collects every record whose dates change or that is new. removeList collects
        // existing records that fall entirely inside an incoming record's span.
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection(); //要保存到库的时间轴
        List<DynamicObject> removeList = Lists.newArrayListWithCapacity(10);
        // New ids are only set when adding with persistence. The call runs before currentOpDataIds
        // is collected, so that list holds whatever ids this call sets.
        if (!noDB && !isModify) {
            TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
        }

        // 当前批次的数据
        List<Long> currentOpDataIds = timelineDataGroups.stream()
                .flatMap(group -> group.getDataList().stream())
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList());

        // 没有数据时直接返回
        if (currentOpDataIds.isEmpty()) {
            return result;
        }
        for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            List<DynamicObject> batchData = timeLineDataGroup.getDataList();
            // Both the incoming records and the timeline go through removeDateHMS before any date
            // is compared or shifted by a day.
            TimeLineServiceUtil.removeDateHMS(batchData);
            List<DynamicObject> timelineDys = timeLineDataGroup.getTimeLineDys();
            TimeLineServiceUtil.removeDateHMS(timelineDys);
            // The sorted list is a new list of the same objects. Date changes made on neighbours
            // therefore reach the group's records, while later additions to the list do not.
            timelineDys = timelineDys.stream()
                    .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                    .collect(Collectors.toList());
            handleCurTimeLineDataList(batchData, timelineDys, saveList, removeList, isModify, result);
            // Runs once per group, after all of that group's records are placed. It is passed the
            // sorted timeline and saveList.
            TimeLineServiceUtil.updateIsCurrentDataVal(timelineDys, saveList);
        }
        //设置变化 需要移除的数据
        removeList.forEach(data -> result.getCovers().add(new TimelineHandlerResult.DataChangeInfo(data.getLong("id"),
                data.getDate("startdate"), data.getDate("enddate"), true)));

        List<Long> removeIds = removeList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        result.getRemoveIds().addAll(removeIds);
        // The result gets the full saveList before the fromOp filter below. The returned list
        // therefore still contains the batch's own records.
        result.getNewOrModifyDataList().addAll(saveList);
        if (!noDB) {
            if (fromOp) {
                // With fromOp set, only the side effects on neighbours are saved here. The batch's
                // own records are left out of this save.
                saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
            }
            //记录日志信息
            TimeLineServiceUtil.writeLog(saveList, removeList, logEventId);
            helper.save(saveList);
            if (!removeIds.isEmpty()) {
                helper.delete(removeIds.toArray());
            }
        }
        return result;
    }

    /**
     * 获取一个时间轴的数据做比较
     *
     * @param dataList   当前要插入或者修改时间轴的数据
     * @param timelineDys 当前时间轴的数据(有序的)
     * @param saveList   需要保存到库的时间轴
     * @param removeList 需要移除的数据
     * @param isModify   是否修改
     */
    private void handleCurTimeLineDataList(List<DynamicObject> dataList, List<DynamicObject> timelineDys,
                                           DynamicObjectCollection saveList, List<DynamicObject> removeList, boolean isModify,
                                           TimelineHandlerResult result) {
        // Records are handled one at a time in list order. Each one sees the timeline as already
        // changed by the earlier records in the batch.
        for (DynamicObject data : dataList) {
            if (!isModify) {
                // A record that fails validation is skipped and the loop moves on to the next
                // record.
                if (!validator.validateDataForAdd(data, timelineDys, entityConfig, dateDisplayNameMap, maxEndDate, fromSDK, result))
                    continue;
            } else {
                if (!validator.validateDataForModify(data, timelineDys, entityConfig, dateDisplayNameMap, maxEndDate, result))
                    continue;
            }
            // 已被其他数据覆盖移除的数据跳过
            if (removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id"))) {
                continue;
            }
            //被覆盖的数据被引用时跳过
            if (coverByRef(data, timelineDys, result)) continue;
            // front is the first other record whose span holds startDate. behind is the first
            // other record whose span holds endDate.
            DynamicObject front = null;
            DynamicObject behind = null;
            Date startDate = data.getDate("startdate");
            Date endDate = data.getDate("enddate");

            // These are the record's own neighbours in the sorted list. They are only found when
            // the record is already on the timeline.
            DynamicObject beforeModify = null;
            DynamicObject afterModify = null;
            for (int index = 0; index < timelineDys.size(); index++) {
                DynamicObject timeLineDy = timelineDys.get(index);
                Date currentStartDate = timeLineDy.getDate("startdate");
                Date currentEndDate = timeLineDy.getDate("enddate");
                // The record's own existing entry is never treated as an overlap. Only its
                // neighbours are noted here.
                if (timeLineDy.getLong("id") == data.getLong("id")) {
                    if (index > 0) {
                        beforeModify = timelineDys.get(index - 1);
                    }
                    if (index < timelineDys.size() - 1) {
                        afterModify = timelineDys.get(index + 1);
                    }
                    continue;
                }
                // 判断是否被待处理数据包含，包含放到待删除列表中
                if (currentStartDate.compareTo(startDate) >= 0 && currentEndDate.compareTo(endDate) <= 0) {
                    TimeLineServiceUtil.addListNoRepeat(timeLineDy, removeList);
                    continue;
                }
                if (front == null && currentStartDate.compareTo(startDate) <= 0 && currentEndDate.compareTo(startDate) >= 0) {
                    front = timeLineDy;
                }
                // A behind is set only when its span holds endDate.
                if (behind == null && currentStartDate.compareTo(endDate) <= 0 && currentEndDate.compareTo(endDate) >= 0) {
                    // When the same record holds both startDate and endDate, behind stays null and
                    // the scan stops. handleFrontData then splits that record.
                    if (front != null && front.getLong("id") == timeLineDy.getLong("id")) break;
                    behind = timeLineDy;
                }
                if (front != null && behind != null) break;
            }

            // 处理修改数据日期缩短时相邻数据的日期
            handleDateShorten(data, timelineDys, saveList, result);

            //时间轴上没有其他数据时，结束日期设为最大日期
            if (timelineDys.isEmpty() || (timelineDys.size() == 1 && timelineDys.get(0).getLong("id") == data.getLong("id"))) {
                data.set("enddate", maxEndDate);
            }
            // The returned copy is the second half of a split front. It is already in saveList but
            // must still join the timeline.
            DynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, timelineDys, result); //处理待插入数据的前置数据
            // endDate was read before the end could be reset to maxEndDate above. behind therefore
            // starts the day after the record's requested end.
            handleBehindData(behind, endDate, saveList, result); //处理待插入数据的后置数据
            //修改后前后数据存在间断时，将前一条数据的结束日期改为后一条数据开始日期的前一天
            handleModifyTimelineContinuous(data, beforeModify, afterModify, saveList, isModify, result);

            // addListNoRepeat keeps a record from being listed twice when an earlier step already
            // added it.
            TimeLineServiceUtil.addListNoRepeat(data, saveList);
            TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
            if (copyNewDy != null) timelineDys.add(copyNewDy);
            //去除待删除的数据，并重新排序
            timelineDys.removeIf(dy -> removeList.stream().anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
            // Sorted in place, so the next record and the caller's current-flag update see every
            // record placed so far.
            timelineDys.sort(Comparator.comparing(dy -> dy.getDate("startdate")));
        }
    }

    /**
     * 要修改或者新增的数据 覆盖的数据是否被引用 被引用 不允许新增或修改
     * @param data 要修改或者新增的数据
     * @param timelineDys 当前时间轴的所有数据
     * @param result 操作结果
     * @return 是否被引用
     */
    private boolean coverByRef(DynamicObject data, List<DynamicObject> timelineDys, TimelineHandlerResult result) {
        // The test is the same containment test as in handleCurTimeLineDataList. Here the record's
        // own id is not excluded, so its own stored entry counts when it lies inside the new span.
        List<DynamicObject> coverDys = timelineDys.stream().filter(timelineDy -> {
            Date currentStartDate = timelineDy.getDate("startdate");
            Date currentEndDate = timelineDy.getDate("enddate");
            return currentStartDate.compareTo(data.getDate("startdate")) >= 0
                    && currentEndDate.compareTo(data.getDate("enddate")) <= 0;
        }).collect(Collectors.toList());
        // Returns true, meaning skip the record, when validateCoverDataRef rejects the covered
        // records.
        return !validator.validateCoverDataRef(data, coverDys, result);
    }

    /**
     * 数据修改只修改数据的长短，必须要进行的处理：
     * 1，前置数据的结束日期推后
     * 2，后置数据的开始日期提前
     * 3，若为最后一条且结束日期不早于前一条的结束日期，结束日期改为最大日期
     *
     * @param data         待修改数据
     * @param timeLineDys 当前时间轴所有数据
     * @param saveList     存库数据
     */
    private void handleDateShorten(DynamicObject data, List<DynamicObject> timeLineDys,
                                   List<DynamicObject> saveList, TimelineHandlerResult result) {
        //时间轴数据少于2条或数据不是库中数据时不处理
        if (timeLineDys.size() < 2 || !data.getDataEntityState().getFromDatabase()) {
            return;
        }
        int index = 0;
        DynamicObject currentDy = null;
        // index ends at the position of the entry with the record's id. currentDy holds the stored
        // entry, used for its dates.
        for (; index < timeLineDys.size(); index++) {
            currentDy = timeLineDys.get(index);
            if (currentDy.getLong("id") == data.getLong("id")) {
                break;
            }
        }
        if (currentDy == null) return;
        //修改开始日期，将前面一条的结束日期推后到开始日期的前一天
        if (index > 0) {
            DynamicObject before = timeLineDys.get(index - 1);
            Date startDate = data.getDate("startdate");
            Date newEndDate = HRDateTimeUtils.addDay(startDate, -1L);
            Date beforeEndDate = before.getDate("enddate");
            // The previous record is only stretched, never cut, and only while the new start stays
            // before the stored end.
            if (beforeEndDate.getTime() < newEndDate.getTime() &&
                    startDate.getTime() < currentDy.getDate("enddate").getTime()) {
                before.set("enddate", newEndDate);
                TimeLineServiceUtil.addListNoRepeat(before, saveList);
                result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(before.getLong("id"), before.getDate("startdate"), before.getDate("startdate"), beforeEndDate, newEndDate));
            }
        }
        //修改结束日期，将后面一条的开始日期提前
        if (index < timeLineDys.size() - 1) {
            DynamicObject after = timeLineDys.get(index + 1);
            Date endDate = data.getDate("enddate");
            Date newStartDate = HRDateTimeUtils.addDay(endDate, 1L);
            Date beforeStartDate = after.getDate("startdate");
            // The next record's start only moves earlier, and only while the new end stays after
            // the stored start.
            if (beforeStartDate.compareTo(newStartDate) > 0 &&
                    endDate.getTime() > currentDy.getDate("startdate").getTime()) {
                after.set("startdate", newStartDate);
                TimeLineServiceUtil.addListNoRepeat(after, saveList);
                result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(after.getLong("id"), beforeStartDate, newStartDate, after.getDate("enddate"), after.getDate("enddate")));
            }
        } else if (index == timeLineDys.size() - 1) {
            DynamicObject before = timeLineDys.get(index - 1);
            //若是最后一条数据的结束日期大于等于倒数第二条的结束日期，将结束日期改为最大日期
            if (data.getDate("enddate").getTime() >= before.getDate("enddate").getTime()) {
                data.set("enddate", maxEndDate);
            }
        }
    }

    /**
     * 处理新增的数据之前 front 的数据
     *
     * @param front        front 的数据
     * @param behind       behind 的数据
     * @param data         新增或者修改的数据
     * @param saveList     保存到库需要的数据
     * @param timeLineDys 当前时间轴的所有数据
     * @return front 被拆分时复制出的新数据，否则为 null
     */
    private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind, DynamicObject data,
                                          DynamicObjectCollection saveList, List<DynamicObject> timeLineDys, TimelineHandlerResult result) {
        if (front == null) {
            return null;
        }
        // endDate is read now, so it already reflects any reset to maxEndDate made earlier.
        Date startDate = data.getDate("startdate");
        Date endDate = data.getDate("enddate");

        boolean partition = false;
        DynamicObject copyNewDy = null;
        // front 包含待插入数据时被分割为 front、待插入数据、复制数据
        if (front.getDate("enddate").compareTo(data.getDate("enddate")) > 0
                && front.getDate("startdate").compareTo(data.getDate("startdate")) < 0) {
            partition = true;
            // The copy gets every value of front, a freshly generated id and front's attachments,
            // then starts the day after the record's end.
            copyNewDy = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(front, copyNewDy);
            copyNewDy.set("id", ORM.create().genLongId(helper.getEntityName()));
            // 复制附件到新数据
            TimelineAttachmentUtil.copyAttachments(front, copyNewDy, result);
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            copyNewDy.set("startdate", afterDate);
            saveList.add(copyNewDy);
            // Example: front 01-01..12-31 and data 05-01..05-31 give a copy 06-01..12-31. front is
            // then cut to 01-01..04-30 in the else branch below.
            result.getPartitionChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate, afterDate, front.getDate("enddate"), front.getDate("enddate")));
        }

        //开始日期和修改的数据一样且没有后置数据，修改开始日期
        if (front.getDate("startdate").compareTo(data.getDate("startdate")) == 0 && behind == null) {
            Date beforeDate = front.getDate("startdate");
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            front.set("startdate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate, afterDate, front.getDate("enddate"), front.getDate("enddate"));
            result.getStartDateChanges().add(dataChangeInfo);
        } else { //修改结束日期
            Date beforeDate = front.getDate("enddate");
            // front ends the day before the record starts. Example: data starting 05-01 gives
            // front an end of 04-30.
            Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
            front.set("enddate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(front, saveList);
            TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), front.getDate("startdate"), front.getDate("startdate"), beforeDate, afterDate);
            // After a split, the cut of front is reported as a partition change rather than an
            // end-date change.
            if (partition) {
                result.getPartitionChanges().add(dataChangeInfo);
            } else {
                result.getEndDateChanges().add(dataChangeInfo);
            }
        }

        //未发生拆分且新插入的数据在最后一条数据之后，新插入的数据结束日期应该为最大日期
        if (!partition && timeLineDys.get(timeLineDys.size() - 1).getDate("startdate").before(data.getDate("startdate"))) {
            data.set("enddate", maxEndDate);
        }
        return copyNewDy;
    }

    /**
     * 处理新增的数据之后 behind 的数据
     *
     * @param behind   behind 的数据
     * @param endDate  修改的数据的结束日期
     * @param saveList 保存到库需要的数据
     */
    private void handleBehindData(DynamicObject behind, Date endDate, List<DynamicObject> saveList, TimelineHandlerResult result) {
        // With no behind, nothing after the record needs to move.
        if (behind != null) {
            Date beforeDate = behind.getDate("startdate");
            // Example: endDate 04-15 and behind 04-01..08-31 give behind a new span of
            // 04-16..08-31.
            Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
            behind.set("startdate", afterDate);
            TimeLineServiceUtil.addListNoRepeat(behind, saveList);
            result.getStartDateChanges().add(new TimelineHandlerResult.DataChangeInfo(behind.getLong("id"), beforeDate, afterDate, behind.getDate("enddate"), behind.getDate("enddate")));
        }
    }

    /**
     * 修改后若前后数据存在间断，则将前一条数据的结束日期修改为后一条数据开始日期的前一天
     * 存在邻居，且非连续
     *
     * @param data         待修改的数据
     * @param beforeModify 修改数据之前的数据
     * @param afterModify  修改数据之后的数据
     * @param saveList     保存到库需要的数据
     * @param isModify     是否为修改
     */
    private void handleModifyTimelineContinuous(DynamicObject data, DynamicObject beforeModify, DynamicObject afterModify, DynamicObjectCollection saveList, boolean isModify,
                                                TimelineHandlerResult result) {
        //如果不是修改或者前后为空，不处理
        if (!isModify || beforeModify == null || afterModify == null) {
            return;
        }
        //与前一条或后一条数据相连时不处理
        if (data.getDate("startdate").getTime() == HRDateTimeUtils.addDay(beforeModify.getDate("enddate"), 1L).getTime() ||
                data.getDate("enddate").getTime() == HRDateTimeUtils.addDay(afterModify.getDate("startdate"), -1L).getTime()) {
            return;
        }
        //前一段结束日期等于后一段开始日期减去一天，则不用处理
        Date beforeEndDate = beforeModify.getDate("enddate");
        Date afterStartDate = HRDateTimeUtils.addDay(afterModify.getDate("startdate"), -1L);
        // Example: before ends 01-31 and after starts 04-01, with the record moved to
        // 02-10..03-10. before is stretched to end 03-31.
        if (beforeEndDate.getTime() != afterStartDate.getTime()) {
            Date oldEndDate = beforeModify.getDate("enddate");
            beforeModify.set("enddate", afterStartDate);
            TimeLineServiceUtil.addListNoRepeat(beforeModify, saveList);
            result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(beforeModify.getLong("id"), beforeModify.getDate("startdate"), beforeModify.getDate("startdate"), oldEndDate, afterStartDate));
        }
    }


    /**
     * 删除数据
     *
     * @param timelineDataGroups 时间轴数据集合
     * @param noDB               是否要做数据库 true 不做数据库 false 做数据库
     * @return 处理结果
     */
    private TimelineHandlerResult deleteData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection modifyList = new DynamicObjectCollection();
        List<DynamicObject> deleteList = timelineDataGroups.stream()
                .flatMap(dataGroup -> dataGroup.getDataList().stream())
                .collect(Collectors.toList());

        // The ids returned here fail the reference check. Those records stay in place and are left
        // out of every step below.
        List<Long> failIds = validator.validateDeleteDataRef(null, deleteList, result);
        deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
        // When every requested record fails the check, the result carries only what the validator
        // recorded.
        if (deleteList.isEmpty()) {
            return result;
        }

        for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
            List<DynamicObject> batchData = timeLineDataGroup.getDataList();
            List<DynamicObject> timeLineDys = timeLineDataGroup.getTimeLineDys();
            // Sorting copies the list, so removing a deleted record below never touches the
            // group's own list.
            timeLineDys = timeLineDys.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
                    .collect(Collectors.toList());
            // In timeline order, so a deleted predecessor is already gone when its successor is
            // deleted and the row before both takes the later end date.
            for (DynamicObject data : batchData.stream().sorted(Comparator.comparing(dy -> dy.getDate("startdate"))).collect(Collectors.toList())) {
                if (failIds.contains(data.getLong("id"))) continue;
                // frontIdx counts the entries before the deleted record, so it ends as the
                // predecessor's index, or -1 for the first entry. If the id is absent, the count
                // reaches the last entry's index.
                int frontIdx = -1;
                for (DynamicObject timeLineDy : timeLineDys) {
                    if (timeLineDy.getLong("id") == data.getLong("id")) {
                        break;
                    }
                    frontIdx++;
                }
                if (frontIdx >= 0) {
                    DynamicObject front = timeLineDys.get(frontIdx);
                    Date beforeDate = front.getDate("enddate");
                    // Example: A 01-01..03-31 and deleted B 04-01..06-30 leave A at 01-01..06-30.
                    Date afterDate = data.getDate("enddate");
                    front.set("enddate", afterDate);
                    TimeLineServiceUtil.addListNoRepeat(front, modifyList);
                    result.getEndDateChanges().add(new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), front.getDate("startdate"), front.getDate("startdate"), beforeDate, afterDate));
                }
                // The deleted record leaves the local list. A later deletion in the same group
                // then finds its real remaining predecessor.
                timeLineDys.removeIf(dy -> dy.getLong("id") == data.getLong("id"));
            }
            TimeLineServiceUtil.updateIsCurrentDataVal(timeLineDys, modifyList);
            //如果不是最大日期的时候，将最后一条修改结束日期
            if (!timeLineDys.isEmpty() && timeLineDys.get(timeLineDys.size() - 1).getDate("enddate").getTime() != maxEndDate.getTime()) {
                timeLineDys.get(timeLineDys.size() - 1).set("enddate", maxEndDate);
                modifyList.add(timeLineDys.get(timeLineDys.size() - 1));
            }
        }
        List<Long> deleteIds = deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
        result.getRemoveIds().addAll(deleteIds);
        result.getNewOrModifyDataList().addAll(modifyList);
        if (!noDB) {
            // Only changed neighbours are logged and saved. The deleted ids go to the result as
            // removals.
            if (!modifyList.isEmpty()) {
                //记录日志信息
                TimelineService.getInstance().writeLog("modify", modifyList, logEventId);
                helper.save(modifyList);
            }
            // With fromOp set, the deleted ids are only reported in the result and are not deleted
            // here.
            if (!fromOp) {
                helper.delete(deleteIds.toArray());
            }
        }
        return result;
    }

}
