/*
 * Declares lookups for timeline entities: the entity configuration with its logical key, and
 * timeline records found either by logical key values or by a custom QFilter.
 */
package kd.hr.hbp.business.service.timeline;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;

/**
 * Each key map in queryTimespanByLogicKey holds the values of one logical key, matching the key
 * fields in the TimelineEntityConf that getEntityConfig returns.
 */
public interface ITimelineService {
  /**
   * 获取时间轴实体元数据
   *
   * @param entityNumber 时间轴实体的number
   * @return 时间轴实体元数据，包括逻辑主键
   */
  TimelineEntityConf getEntityConfig(String entityNumber);

  /**
   * 逻辑主键批量查询时间轴数据
   *
   * @param entityNumber 时间轴实体的number
   * @param logicKeys    逻辑主键集合
   * @return 时间轴数据
   */
  List<DynamicObject> queryTimespanByLogicKey(String entityNumber, List<Map<String, Object>> logicKeys);

  /**
   * 自定义过滤参数查询时间轴数据
   *
   * @param entityNumber 时间轴实体的number
   * @param qFilter      过滤参数{@link QFilter}
   * @return 时间轴数据
   */
  List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter qFilter);
}
