/*
 * Persists timeline records for an entity whose records may span intervals and overlap, so
 * additions and modifications are saved exactly as given and the timeline lists passed in are
 * never read or adjusted. Every single-record and default-flag overload funnels into a batch
 * method, and each batch method writes an operation log with a fresh long id before it touches the
 * database. Deletion loads records by id, drops any that fail the reference check, then logs and
 * deletes the rest. Database work happens only when noDB is false and the handler was not built
 * with fromOp set.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.util.TimeLineServiceUtil;
import kd.hr.hbp.business.service.timeline.validator.TimelineCommonValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineConstants;

/**
 * 可时区跨区间且允许重叠的时间轴处理服务
 */
public class IntervalAndOverlapHandler implements ITimelineHandler, TimelineConstants {

    /**
     * Bound to the entity number given to the constructor; every save, load and delete in this
     * class goes through it.
     */
    private final HRBaseServiceHelper helper;
    /**
     * When true, no method here writes a log or touches the database, whatever noDB says.
     */
    private final boolean fromOp;

    /**
     * Used only by deleteBatch for the reference check, and built once per handler.
     */
    private final TimelineCommonValidator validator;

    /**
     * Reads the entity metadata through the cache to find the display names of the start and end
     * date fields, which are handed to the validator with a null third argument.
     */
    public IntervalAndOverlapHandler(String entityNumber,boolean fromOp) {
        this.helper = new HRBaseServiceHelper(entityNumber);
        this.fromOp = fromOp;
        // 获取时间轴日期字段名称
        Map<String, String> dateDisplayNameMap = TimeLineServiceUtil.getStartDateAndEndDateDisplayName(EntityMetadataCache.getDataEntityType(entityNumber));
        this.validator = new TimelineCommonValidator(dateDisplayNameMap.get("startdate"),dateDisplayNameMap.get("enddate"),null);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys){
        // Defaults noDB to false, so this overload persists unless fromOp is set.
        return this.add(data,timelineDys,false);
    }

    @Override
    public TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB){
        // Wrapping the record in a singleton list reuses the batch path, so a single add logs and
        // saves exactly like a one-element batch.
        return this.addBatchInSameTimeline(Collections.singletonList(data),timelineDys,noDB);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups){
        return this.addBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB){
        // Reports the saved records; add never reports failures here.
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection();
        // Records from all groups are merged into one collection, so the whole batch gets one log
        // id and one save call; the groups' timeline lists are not consulted.
        for (TimelineDataGroup timelineDataGroup : timelineDataGroups){
            saveList.addAll(timelineDataGroup.getDataList());
        }
        result.getNewOrModifyDataList().addAll(saveList);
        // Both flags must be false: for example, noDB false with fromOp true still skips logging
        // and saving.
        if(!noDB && !fromOp){
            TimeLineServiceUtil.setNewDataIds(timelineDataGroups);
            // 在数据保存之前写入操作日志
            TimelineService.getInstance().writeLog("new",saveList,ID.genLongId());
            this.helper.save(saveList);
        }
        return result;
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys){
        return this.addBatchInSameTimeline(dataList,timelineDys,false);
    }

    @Override
    public TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB){
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection();

        saveList.addAll(dataList);

        result.getNewOrModifyDataList().addAll(saveList);
        if(!noDB && !fromOp){
            TimeLineServiceUtil.setNewDataIds(Collections.singletonList(new TimelineDataGroup(dataList,timelineDys)));
            // 在数据保存之前写入操作日志
            TimelineService.getInstance().writeLog("new",dataList,ID.genLongId());
            this.helper.save(saveList);
        }
        return result;
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys){
        return this.modify(data,timelineDys,false);
    }

    @Override
    public TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB){
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection modifyList = new DynamicObjectCollection();

        // Only the given record is saved; neighbouring records in timelineDys are not trimmed
        // because overlap is allowed.
        modifyList.add(data);
        result.getNewOrModifyDataList().addAll(modifyList);
        if(!noDB && !fromOp){
            // 在数据修改保存之前写入操作日志
            TimelineService.getInstance().writeLog("modify",modifyList,ID.genLongId());
            this.helper.save(modifyList);
        }
        return result;
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups){
        return this.modifyBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB){
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection modifyList = new DynamicObjectCollection();
        for (TimelineDataGroup timelineDataGroup : timelineDataGroups){
            // 修改项本身不进行过滤
            modifyList.addAll(timelineDataGroup.getDataList());
        }
        result.getNewOrModifyDataList().addAll(modifyList);
        // Same gate as the add methods, so a modify built with fromOp never persists.
        if(!noDB && !fromOp){
            // 在数据修改保存之前写入操作日志
            TimelineService.getInstance().writeLog("modify",modifyList,ID.genLongId());
            this.helper.save(modifyList);
        }
        return result;
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys){
        return this.modifyBatchInSameTimeline(dataList,timelineDys,false);
    }

    @Override
    public TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB){
        TimelineHandlerResult result = new TimelineHandlerResult();
        DynamicObjectCollection saveList = new DynamicObjectCollection();

        // 修改项本身不进行过滤
        saveList.addAll(dataList);
        result.getNewOrModifyDataList().addAll(saveList);
        if(!noDB && !fromOp){
            // 在数据修改保存之前写入操作日志
            TimelineService.getInstance().writeLog("modify",dataList,ID.genLongId());
            // One save call covers the whole list under the log id generated just above.
            this.helper.save(saveList);
        }

        return result;
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys){
        return this.delete(deleteId,timelineDys,false);
    }

    @Override
    public TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB){
        // A one-element id list routes single deletes through the load-and-validate path.
        List<Long> deleteIds = Lists.newArrayListWithExpectedSize(1);
        deleteIds.add(deleteId);
        return this.deleteBatchInSameTimeline(deleteIds,timelineDys,noDB);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups){
        return this.deleteBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB){
        TimelineHandlerResult result = new TimelineHandlerResult();
        // Flattening all groups into one list lets a single validation call and a single delete
        // cover the whole batch.
        List<DynamicObject> deleteList = timelineDataGroups.stream()
                .flatMap(dataGroup -> dataGroup.getDataList().stream())
                .collect(Collectors.toList());

        // The result object is handed to the validator with the records; the ids it returns are
        // the ones removed before deletion.
        List<Long> failIds = this.validator.validateDeleteDataRef(null,deleteList,result);
        // Each record's id is looked up in failIds, so a record passes only if its id is absent
        // from that list.
        deleteList.removeIf(deleteDy -> failIds.contains(deleteDy.getLong("id")));
        // If every record failed, or the groups held no records, nothing is logged or deleted and
        // the result is returned as the validator left it.
        if (deleteList.isEmpty()){
            return result;
        }

        result.getRemoveIds().addAll(deleteList.stream().map(data -> data.getLong("id")).collect(Collectors.toList()));
        if(!noDB && !fromOp){
            // 在数据删除之前写入操作日志
            TimelineService.getInstance().writeLog("delete",deleteList,ID.genLongId());
            // The ids are turned into an Object array for the helper; for example, records with
            // ids 11 and 12 become {11L, 12L}.
            this.helper.delete(deleteList.stream().map(data ->data.getLong("id")).collect(Collectors.toList()).toArray(new Object[0]));
        }
        return result;
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys){
        // Records are reloaded from the database by id, so ids with no stored record simply drop
        // out of the deletion.
        DynamicObject[] deleteDataList = this.helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});

        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList),timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        // This overload passes false for noDB, matching the other default overloads.
        return this.deleteBatch(timelineDataGroups,false);
    }

    @Override
    public TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys, boolean noDB){
        DynamicObject[] deleteDataList = this.helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", deleteIds)});

        List<TimelineDataGroup> timelineDataGroups = Lists.newArrayListWithExpectedSize(1);
        TimelineDataGroup timeLineDataGroup = new TimelineDataGroup(Arrays.asList(deleteDataList),timelineDys);
        timelineDataGroups.add(timeLineDataGroup);
        // The loaded records and the given timeline form a single group, so deleteBatch validates
        // and deletes them together under the caller's noDB flag.
        return this.deleteBatch(timelineDataGroups,noDB);
    }

}
