/*
 * Keeps a timeline of date intervals free of overlaps: when a record is added or modified, the
 * neighbours it overlaps are cut back, split in two or removed so that the new interval fits.
 * Every public overload wraps its input into TimelineDataGroup lists and ends in newOrModifyData
 * or deleteData. newOrModifyData strips times from the dates, sorts each timeline by start date
 * and lets handleCurTimeLineDataList walk the records one by one, using handleFrontData and
 * handleBehindData to adjust neighbours. The records to save and to remove build up in shared
 * lists across all groups and are written together at the end. The outcome is reported in a
 * TimelineHandlerResult, which lists the start-date, end-date and split changes, the covered
 * records and the removed ids.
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
 * One instance serves a single entity, and everything it stores is fixed in the constructor, so it
 * can run several operations in a row.
 */
public class IntervalAndNoOverlapHandler implements ITimelineHandler, TimelineConstants {
  private final HRBaseServiceHelper helper;
  /**
   * Passed to the validator's add and modify checks.
   */
  private final TimelineEntityConf entityConfig;
  /**
   * When true, the records being operated on are not saved by newOrModifyData, and deleteData
   * performs no database delete.
   */
  private final boolean fromOp;
  private final boolean fromSDK;
  /**
   * Passed to TimeLineServiceUtil.writeLog with the saved and removed records.
   */
  private final Long logEventId;
  /**
   * Holds the display names of the start and end date fields, looked up under the keys "startdate"
   * and "enddate", for use by the validator.
   */
  private final Map<String, String> dateDisplayNameMap;
  private final TimelineCommonValidator validator;

  public IntervalAndNoOverlapHandler(String entityNumber, TimelineEntityConf entityConfig,
                                     boolean fromOp, boolean fromSDK, Long logEventId) {
    helper = new HRBaseServiceHelper(entityNumber);
    this.entityConfig = entityConfig;
    this.fromOp = fromOp;
    this.fromSDK = fromSDK;
    this.logEventId = logEventId;
    this.dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(
        EntityMetadataCache.getDataEntityType(entityNumber));
    // The validator gets the two display names taken from the map built on the line before, so the
    // map must be filled first.
    this.validator = new TimelineCommonValidator(dateDisplayNameMap.get("startdate"), dateDisplayNameMap.get("enddate"),null);
  }

  @Override
  public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys) {
    return add(data, timelineDys, false);
  }

  @Override
  public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys,
                                   boolean noDB) {
    // A single record becomes a one-element list, so one record and a same-timeline batch follow
    // exactly the same path.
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
    // The false flag marks this as an add, so new ids are assigned when noDB is false.
    return newOrModifyData(timelineDataGroups, false, noDB);
  }

  @Override
  public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList,
                                                      List<DynamicObject> timelineDys) {
    return addBatchInSameTimeline(dataList, timelineDys, false);
  }

  @Override
  public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList,
                                                      List<DynamicObject> timelineDys,
                                                      boolean noDB) {
    List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
    TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
    timelineDataGroups.add(timeLineDataGroup);
    // One group whose data list is dataList and whose timeline is timelineDys.
    return newOrModifyData(timelineDataGroups, false, noDB);
  }

  @Override
  public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys) {
    return modify(data, timelineDys, false);
  }

  @Override
  public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys,
                                      boolean noDB) {
    List<DynamicObject> dataList = Lists.newArrayListWithExpectedSize(1);
    dataList.add(data);
    return modifyBatchInSameTimeline(dataList, timelineDys, noDB);
  }

  @Override
  public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups) {
    return modifyBatch(timelineDataGroups, false);
  }

  @Override
  public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups,
                                           boolean noDB) {
    return newOrModifyData(timelineDataGroups, true, noDB);
  }

  @Override
  public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList,
                                                         List<DynamicObject> timelineDys) {
    return modifyBatchInSameTimeline(dataList, timelineDys, false);
  }

  @Override
  public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList,
                                                         List<DynamicObject> timelineDys,
                                                         boolean noDB) {
    List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
    TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(dataList, timelineDys);
    timelineDataGroups.add(timeLineDataGroup);
    // The same path as adding, but with isModify true, so no ids are assigned and the modify
    // validation is used.
    return newOrModifyData(timelineDataGroups, true, noDB);
  }

  @Override
  public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys) {
    List<Long> dataIdList = Lists.newArrayListWithExpectedSize(1);
    dataIdList.add(deleteId);
    // The two-argument delete persists, since noDB is false.
    return deleteBatchInSameTimeline(dataIdList, timelineDys, false);
  }

  @Override
  public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB) {
    List<Long> dataIdList = Lists.newArrayListWithExpectedSize(1);
    dataIdList.add(deleteId);
    return deleteBatchInSameTimeline(dataIdList, timelineDys, noDB);
  }

  @Override
  public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups) {
    return deleteData(timelineDataGroups, false);
  }

  @Override
  public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
    return deleteData(timelineDataGroups, noDB);
  }

  @Override
  public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                         List<DynamicObject> timelineDys) {
    // Only ids that exist in the entity come back as records, and ids that are not found simply
    // drop out of the delete.
    DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(
        new QFilter[]{new QFilter("id", "in", deleteIds)});
    List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
    TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
    timelineDataGroups.add(timeLineDataGroup);
    // This goes through deleteBatch with noDB false, which ends in deleteData like the
    // three-argument overload.
    return deleteBatch(timelineDataGroups, false);
  }

  @Override
  public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds,
                                                         List<DynamicObject> timelineDys,
                                                         boolean noDB) {
    DynamicObject[] deleteDataList = helper.loadDynamicObjectArray(
        new QFilter[]{new QFilter("id", "in", deleteIds)});
    List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
    TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList), timelineDys);
    timelineDataGroups.add(timeLineDataGroup);
    return deleteData(timelineDataGroups, noDB);
  }

  private TimelineHandlerResult newOrModifyData(List<TimelineDataGroup> timelineDataGroups,
                                                boolean isModify, boolean noDB) {
    // saveList and removeList are shared by every group, so a record changed by an earlier group
    // is not added a second time by a later one.
    TimelineHandlerResult result = new TimelineHandlerResult();
    DynamicObjectCollection saveList = new DynamicObjectCollection();
    List<DynamicObject> removeList = Lists.newArrayListWithCapacity(10);

    // Ids are assigned only when adding with persistence; records being modified keep their own
    // ids.
    if (!noDB && !isModify) {
      // set id for new data.
      TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
    }

    // The ids are collected after new ids are assigned, so new records are included; the set is
    // used when fromOp is true.
    List<Long> currentOpDataIds = timelineDataGroups.stream().flatMap(group -> group.getDataList().stream())
        .map(data -> data.getLong("id")).collect(Collectors.toList());
    // Nothing to do only when no group holds data; an empty group before others is skipped over.
    if (currentOpDataIds.isEmpty()) {
      return result;
    }
    for (TimelineDataGroup timeLineDataGroup : timelineDataGroups) {
      // remove hour, minute, second.
      List<DynamicObject> batchData = timeLineDataGroup.getDataList();
      // Times are removed so that dates compare by day and the one-day shifts below land on whole
      // days.
      TimeLineServiceUtil.removeDateHMS(batchData);
      List<DynamicObject> timelineDys = timeLineDataGroup.getTimeLineDys();
      TimeLineServiceUtil.removeDateHMS(timelineDys);

      // make sure the timeline is ordered by start date.
      timelineDys = timelineDys.stream()
          .sorted(Comparator.comparing(dy -> dy.getDate("startdate")))
          .collect(Collectors.toList());

      // handle one timeline all data.
      handleCurTimeLineDataList(batchData, timelineDys, saveList, removeList, isModify, result);
      // update current data flag.
      TimeLineServiceUtil.updateIsCurrentDataVal(timelineDys, saveList);
    }

    // Every removed record is reported as covered, with its own id and dates and a true flag.
    removeList.forEach(data -> result.getCovers().add(
        new TimelineHandlerResult.DataChangeInfo(data.getLong("id"),
            data.getDate("startdate"), data.getDate("enddate"), true)));
    List<Long> removeIds = removeList.stream()
        .map(data -> data.getLong("id")).collect(Collectors.toList());
    result.getRemoveIds().addAll(removeIds);
    // The result gets a copy of saveList's elements before the fromOp filter below, so it still
    // lists the operated records that are not saved here.
    result.getNewOrModifyDataList().addAll(saveList);
    if (!noDB) {
      // not need update current op data.
      if (fromOp) {
        // Only neighbours changed by the adjustment are saved here, and the records in the current
        // operation are left out.
        saveList.removeIf(data -> currentOpDataIds.contains(data.getLong("id")));
      }
      // The log is written with the final lists before the save and delete run.
      TimeLineServiceUtil.writeLog(saveList, removeList, logEventId);
      helper.save(saveList);
      if (!removeIds.isEmpty()) {
        // The delete is skipped when nothing was covered, to avoid a call with an empty id array.
        helper.delete(removeIds.toArray(new Object[0]));
      }
    }
    return result;
  }

  /**
   * 处理当前时间轴的所有数据
   */
  private void handleCurTimeLineDataList(List<DynamicObject> dataList,
                                         List<DynamicObject> timelineDys,
                                         DynamicObjectCollection saveList,
                                         List<DynamicObject> removeList, boolean isModify, TimelineHandlerResult result) {
    // Each record runs against the working timeline, which already includes the changes made by
    // earlier records in the batch.
    for (DynamicObject data : dataList) {
      // 校验数据
      if ((!isModify && !validator.validateDataForAdd(data, timelineDys, entityConfig,
          dateDisplayNameMap, null, fromSDK, result))
          || isModify && !validator.validateDataForModify(data, timelineDys, entityConfig,
          dateDisplayNameMap, null, result) || removeList.stream()
          .anyMatch(removeDy -> removeDy.getLong("id") == data.getLong("id"))
          || coverByRef(data, timelineDys, result)) {
        // A record is skipped if it fails the add or modify check, if an earlier record in the
        // batch already marked it for removal, or if coverByRef rejects it because of the records
        // it would cover.
        continue;
      }

      // find front and behind.
      DynamicObject front = null;
      DynamicObject behind = null;
      Date startDate = data.getDate("startdate");
      Date endDate = data.getDate("enddate");
      for (DynamicObject timeLineDy : timelineDys) {
        Date currentStartDate = timeLineDy.getDate("startdate");
        Date currentEndDate = timeLineDy.getDate("enddate");

        // A record being modified is already on the timeline, so it must not be treated as its own
        // neighbour.
        if (timeLineDy.getLong("id") == data.getLong("id")) {
          continue;
        }

        // remove
        if (currentStartDate.compareTo(startDate) >= 0
            && currentEndDate.compareTo(endDate) <= 0) {
          // Entries lying wholly within the new interval are removed: data 03-10..03-20 removes an
          // entry 03-12..03-15, and also one with the exact same dates.
          TimeLineServiceUtil.addListNoRepeat(timeLineDy, removeList);
          continue;
        }
        // front is the first entry, in start order, that spans the new start day, such as
        // 03-01..03-15 for data starting on 03-10.
        if (front == null && currentStartDate.compareTo(startDate) <= 0
            && currentEndDate.compareTo(startDate) >= 0) {
          front = timeLineDy;
        }
        // behind is the first entry that spans the new end day. If it is the same entry as front,
        // one entry covers the whole new interval and the search ends with behind still null.
        if (behind == null && currentStartDate.compareTo(endDate) <= 0
            && currentEndDate.compareTo(endDate) >= 0) {
          // front and behind are the same dy, stop searching.
          if (front != null && front.getLong("id") == timeLineDy.getLong("id")) {
            break;
          }
          behind = timeLineDy;
        }
        if (front != null && behind != null) {
          break;
        }
      }
      // handle front and behind.
      DynamicObject copyNewDy = handleFrontData(front, behind, data, saveList, result);
      handleBehindData(behind, endDate, saveList, result);

      // add to list
      TimeLineServiceUtil.addListNoRepeat(data, saveList);
      // The record and any split-off copy join the working timeline, so later records in the same
      // dataList see them as neighbours.
      TimeLineServiceUtil.addListNoRepeat(data, timelineDys);
      if (copyNewDy != null) {
        timelineDys.add(copyNewDy);
      }

      // remove and re-sort
      timelineDys.removeIf(dy -> removeList.stream()
          .anyMatch(removeDy -> removeDy.getLong("id") == dy.getLong("id")));
      // Sorted in place, so later records in this loop and the caller's current-flag update see
      // every record placed so far.
      timelineDys.sort(Comparator.comparing(dy -> dy.getDate("startdate")));
    }
  }

  /**
   * Collects the timeline entries that the new interval would fully cover and returns true when
   * the validator rejects covering them. The filter does not skip an entry with the same id as
   * data.
   */
  private boolean coverByRef(DynamicObject data, List<DynamicObject> timelineDys, TimelineHandlerResult result) {
    List<DynamicObject> coverDys = timelineDys.stream().filter(timelineDy -> {
      Date currentStartDate = timelineDy.getDate("startdate");
      Date currentEndDate = timelineDy.getDate("enddate");
      return currentStartDate.compareTo(data.getDate("startdate")) >= 0
          && currentEndDate.compareTo(data.getDate("enddate")) <= 0;
    }).collect(Collectors.toList());
    return !validator.validateCoverDataRef(data, coverDys, result);
  }

  /**
   * 处理第一个重叠的对象
   */
  private DynamicObject handleFrontData(DynamicObject front, DynamicObject behind,
                                        DynamicObject data, List<DynamicObject> saveList,
                                        TimelineHandlerResult result) {
    // No entry spans the new start, so there is nothing to cut back at the front.
    if (front == null) {
      return null;
    }
    Date startDate = data.getDate("startdate");
    Date endDate = data.getDate("enddate");
    boolean partition = false;
    DynamicObject copyNewDy = null;
    // Containment is strict at both ends. For example, front 03-01..03-31 with data 03-10..03-20
    // is split, but front 03-01..03-20 is not, and takes the end-date branch below instead.
    if (front.getDate("enddate").compareTo(data.getDate("enddate")) > 0
        && front.getDate("startdate")
        .compareTo(data.getDate("startdate")) < 0) {//front contains data
      partition = true;
      // The copy carries all of front's fields under a new id and becomes the later part of the
      // split.
      copyNewDy = helper.generateEmptyDynamicObject();
      HRDynamicObjectUtils.copy(front, copyNewDy);
      // set id for new data.
      copyNewDy.set("id", ORM.create().genLongId(helper.getEntityName()));

      // The copy gets front's attachments, so both parts of the split keep them.
      TimelineAttachmentUtil.copyAttachments(front, copyNewDy, result);

      // the copy starts the day after data ends.
      Date beforeDate = front.getDate("startdate");
      Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
      // In the example, the copy runs 03-21..03-31, and front itself is cut to 03-01..03-09 in the
      // end-date branch below.
      copyNewDy.set("startdate", afterDate);
      saveList.add(copyNewDy);
      // Records the split under front's id, with the start moving from front's old start to the
      // copy's start and the end unchanged.
      result.getPartitionChanges().add(
          new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate, afterDate,
              front.getDate("enddate"), front.getDate("enddate"))
      );
    }

    // front starts on the same day as data.
    if (front.getDate("startdate").compareTo(data.getDate("startdate")) == 0
        && behind == null) {
      // modify startdate.
      Date beforeDate = front.getDate("startdate");
      // This branch runs when front starts on the same day as data and no separate behind exists.
      // Such a front must run past data's end, since an equal or shorter one would have been
      // removed, so front 03-10..03-31 with data 03-10..03-20 becomes 03-21..03-31.
      Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
      front.set("startdate", afterDate);
      TimeLineServiceUtil.addListNoRepeat(front, saveList);
      TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"), beforeDate,
          afterDate, front.getDate("enddate"), front.getDate("enddate"));
      result.getStartDateChanges().add(dataChangeInfo);
    } else {// modify enddate
      // Otherwise front starts before data and is cut to end the day before data starts: front
      // 03-01..03-15 with data 03-10..03-20 becomes 03-01..03-09.
      Date beforeDate = front.getDate("enddate");
      Date afterDate = HRDateTimeUtils.addDay(startDate, -1L);
      front.set("enddate", afterDate);
      TimeLineServiceUtil.addListNoRepeat(front, saveList);
      TimelineHandlerResult.DataChangeInfo dataChangeInfo = new TimelineHandlerResult.DataChangeInfo(front.getLong("id"),
          front.getDate("startdate"), front.getDate("startdate"), beforeDate,
          afterDate);
      // When front was split, its shortened end is reported with the split changes instead of the
      // end-date changes.
      if (partition) {// front contains
        result.getPartitionChanges().add(dataChangeInfo);
      } else {// front overlaps the start of data.
        result.getEndDateChanges().add(dataChangeInfo);
      }
    }
    return copyNewDy;
  }

  /**
   * 处理最后一个重叠的对象
   */
  private void handleBehindData(DynamicObject behind, Date endDate, List<DynamicObject> saveList, TimelineHandlerResult result) {
    // move the last overlapping one to start after data.
    if (behind != null) {
      // behind is moved to start the day after data ends: behind 03-16..03-31 with data ending
      // 03-20 becomes 03-21..03-31, and its end is unchanged.
      Date beforeDate = behind.getDate("startdate");
      Date afterDate = HRDateTimeUtils.addDay(endDate, 1L);
      behind.set("startdate", afterDate);
      TimeLineServiceUtil.addListNoRepeat(behind, saveList);
      result.getStartDateChanges().add(
          new TimelineHandlerResult.DataChangeInfo(behind.getLong("id"), beforeDate, afterDate,
              behind.getDate("enddate"), behind.getDate("enddate"))
      );
    }
  }

  private TimelineHandlerResult deleteData(List<TimelineDataGroup> timelineDataGroups, boolean noDB) {
    TimelineHandlerResult result = new TimelineHandlerResult();
    List<DynamicObject> deleteList = timelineDataGroups.stream()
        .flatMap(dataGroup -> dataGroup.getDataList().stream()).collect(Collectors.toList());
    List<Long> dataIdList = deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList());
    // The validator returns the ids that fail its reference check, and both the records and the
    // ids are then narrowed to those that passed.
    List<Long> failIds = validator.validateDeleteDataRef(null,deleteList, result);
    deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
    dataIdList.removeAll(failIds);
    if (deleteList.isEmpty()) {
      // When every record fails the check, the result holds only what the validator added.
      return result;
    }
    // The database delete runs only when noDB and fromOp are both false, but the passing ids are
    // reported as removed in every case.
    if (!noDB && !fromOp) {
      helper.delete(dataIdList.toArray(new Object[0]));
    }

    result.getRemoveIds().addAll(dataIdList);
    return result;
  }

}
