/*
 * Declares the contract for changing records that live on a timeline: each operation gets the
 * records to add, modify or delete together with the timeline records they belong to, and reports
 * the outcome in a TimelineHandlerResult. Every operation comes in three shapes: a single record,
 * a batch of TimelineDataGroup objects that each pair a data list with its own timeline, and a
 * batch whose records all share one timeline. Each shape also has an overload with a noDB flag,
 * and the overload without it refers to that fuller one. IntervalAndNoOverlapHandler in this
 * package implements it by turning every shape into a list of groups, so callers can choose the
 * shape without changing the behaviour.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;

/**
 * Callers must supply the timeline records themselves, because the handler works on the lists it
 * receives. With noDB set, the returned result is the only place the computed saves and removals
 * appear, so the caller must persist them. In IntervalAndNoOverlapHandler, delete takes ids and
 * loads the records before deleting, while add and modify take full records.
 */
public interface ITimelineHandler {

  /**
   * 新增一个数据对象
   *
   * @param data        待新增的数据
   * @param timelineDys 数据所属的时间轴
   * @see #add(DynamicObject, List, boolean)
   */
  TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys);

  /**
   * 新增一个数据对象
   *
   * @param data        待新增的数据
   * @param timelineDys 数据所属的时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult add(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB);

  /**
   * 批量新增
   *
   * @param timelineDataGroups 待操作数据
   * @see #addBatch(List, boolean)
   */
  TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups);

  /**
   * 批量新增
   *
   * @param timelineDataGroups 待操作数据
   * @param noDB               若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult addBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB);

  /**
   * 一次性将数据列表新增到同一个时间轴上
   *
   * @param dataList    待操作数据
   * @param timelineDys 数据所在时间轴
   * @see #addBatchInSameTimeline(List, List, boolean)
   */
  TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys);

  /**
   * 一次性将数据列表新增到同一个时间轴上
   *
   * @param dataList    待操作数据
   * @param timelineDys 数据所在时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult addBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB);

  /**
   * 修改一个数据对象
   *
   * @param data        待修改的数据
   * @param timelineDys 数据所属的时间轴
   * @see #modify(DynamicObject, List, boolean)
   */
  TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys);

  /**
   * 修改一个数据对象
   *
   * @param data        待修改的数据
   * @param timelineDys 数据所属的时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult modify(DynamicObject data, List<DynamicObject> timelineDys, boolean noDB);

  /**
   * 批量修改
   *
   * @param timelineDataGroups 待操作数据
   * @see #modifyBatch(List, boolean)
   */
  TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups);

  /**
   * 批量修改
   *
   * @param timelineDataGroups 待操作数据
   * @param noDB               若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult modifyBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB);

  /**
   * 修改同一时间轴上的数据列表 <br>
   *
   * @param dataList    待操作数据
   * @param timelineDys 数据所在时间轴
   * @see #modifyBatchInSameTimeline(List, List, boolean)
   */
  TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys);

  /**
   * 修改同一时间轴上的数据列表 <br>
   *
   * @param dataList    待操作数据
   * @param timelineDys 数据所在时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult modifyBatchInSameTimeline(List<DynamicObject> dataList, List<DynamicObject> timelineDys, boolean noDB);

  /**
   * 删除指定数据
   *
   * @param deleteId    待删除数据的id
   * @param timelineDys 数据所在时间轴
   * @see #delete(Long, List, boolean)
   */
  TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys);

  /**
   * 删除指定数据
   *
   * @param deleteId    待删除数据的id
   * @param timelineDys 数据所在时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult delete(Long deleteId, List<DynamicObject> timelineDys, boolean noDB);

  /**
   * 批量删除
   *
   * @param timelineDataGroups 待操作数据
   * @see #deleteBatch(List, boolean)
   */
  TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups);


  /**
   * 批量删除
   *
   * @param timelineDataGroups 待操作数据
   * @param noDB               若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult deleteBatch(List<TimelineDataGroup> timelineDataGroups, boolean noDB);

  /**
   * 删除同一时间轴上的数据列表
   *
   * @param deleteIds   待删除数据的id
   * @param timelineDys 数据所在时间轴
   * @see #deleteBatchInSameTimeline(List, List, boolean)
   */
  TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys);

  /**
   * 删除同一时间轴上的数据列表
   *
   * @param deleteIds   待删除数据的id
   * @param timelineDys 数据所在时间轴
   * @param noDB        若为true,表示方法中不会落库，若为false，则会落库
   */
  TimelineHandlerResult deleteBatchInSameTimeline(List<Long> deleteIds, List<DynamicObject> timelineDys, boolean noDB);
}
