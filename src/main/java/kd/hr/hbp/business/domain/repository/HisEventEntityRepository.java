/*
 * Static query and delete helpers over business-event and history-event entities. Each method
 * builds QFilter arrays and runs them through an HRBaseServiceHelper that the caller has already
 * bound to the target entity. Most lookups share one base condition: status equals
 * EVENT_STATUS_ALREADY_EXEC and canceledeventid is 0. That condition is combined with a
 * sourceentity/boid pairing and, for the "later" checks, with operatedate strictly after a given
 * date. Each count method and its query twin build their filter through the same private builder,
 * so the count always matches the rows returned. The class holds no state, and every DataSet it
 * opens is closed in a finally block.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HisEventEntityRepository {

	/**
	 * 查询businessEvent
	 * @param serviceHelper
	 * @param boIds
	 * @return
	 */
	public static DynamicObject[] queryBussEventByBoIds(HRBaseServiceHelper serviceHelper,Long[] boIds) {
		// Returns both id and event, so callers can map each business-event row of the given bos
		// to its event.
		return serviceHelper.query("id,event",new QFilter[]{new QFilter("boid","in", boIds)});
	}
	
	/**
	 * 查询businessEvent
	 * @param serviceHelper
	 * @param boIds
	 * @param eventIds
	 * @return
	 */
	public static DynamicObject[] queryBussEventByEventIds(HRBaseServiceHelper serviceHelper,Long[] boIds,Long[] eventIds) {
		// Finds rows that reference one of eventIds but belong to bos outside boIds, which shows
		// whether those events are still used elsewhere.
		return serviceHelper.query("event",new QFilter[]{new QFilter("boid","not in", boIds),new QFilter("event","in", eventIds)});
	}
	
	/**
	 * 删除businessEvent
	 * @param serviceHelper
	 * @param boIds
	 */
	public static void deleteBussEvent(HRBaseServiceHelper serviceHelper,Long[] boIds) {	
		// Deletes by boid alone, so every business-event row of those bos is removed, whatever its
		// status.
		serviceHelper.deleteByFilter(new QFilter[]{new QFilter("boid","in", boIds)});
	}

	/**
	 * 按businessEvent删除版本事件
	 * @param serviceHelper
	 * @param bussEventId
	 */
	public static void deleteVersionEvent(HRBaseServiceHelper serviceHelper,Long[] bussEventId) {
		// Matches on the busievent field, so it removes the rows linked to the given
		// business-event ids rather than rows with those ids.
		serviceHelper.deleteByFilter(new QFilter[]{new QFilter("busievent","in", bussEventId)});
	}

	/**
	 * 按id删除事件
	 * @param serviceHelper
	 * @param eventId
	 */
	public static void deleteEvent(HRBaseServiceHelper serviceHelper,Long[] eventId) {
		serviceHelper.deleteByFilter(new QFilter[]{new QFilter("id","in", eventId)});
	}
	
	/**
	 * 判断boIds中是否存在晚于operateDate操作时间内且已经执行的业务事件
	 * @param busiEventHelper
	 * @param entityNumber
	 * @param boIds
	 * @param operateDate
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean existsLaterEvent(HRBaseServiceHelper busiEventHelper, String entityNumber, List<Long> boIds,
			Date operateDate) {
		// A null or empty list returns false without querying, since there is no bo to match.
		if (CollectionUtils.isEmpty(boIds)) {
			return false;
		}

		// All five conditions are ANDed: same source entity, executed, not cancelled
		// (canceledeventid 0), one of the bos, and a strictly later operatedate, so an event on
		// operateDate itself does not count.
		QFilter[] qFilters = {new QFilter("sourceentity", "=", entityNumber),
				new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
				new QFilter("canceledeventid", "=", 0L), new QFilter("boid", "in", boIds),
				new QFilter("operatedate", ">", operateDate)};

		// Only presence is checked, so no rows are loaded.
		return busiEventHelper.isExists(qFilters);
	}

	@ExcludeFromJacocoGeneratedReport
	private static QFilter[] getQueryLaterEventQFilter(Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
		// Null tells both callers to skip the query and return 0 or null.
		if (MapUtils.isEmpty(entityBoIdMap) || operateDate == null) {
			return null;
		}

		List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
		qFilterList.add(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
		qFilterList.add(new QFilter("canceledeventid", "=", 0L));
		qFilterList.add(new QFilter("operatedate", ">", operateDate));

		// 处理entityNumber和boId的Filter
		QFilter qFilterEntityNumberAndBoId = null;
		// The first entry seeds the group and later entries are ORed onto it. For example,
		// {A:{1,2}, B:{3}} gives (sourceentity=A and boid in 1,2) or (sourceentity=B and boid in
		// 3).
		for (Map.Entry<String, Set<Long>> entry : entityBoIdMap.entrySet()) {
			if (qFilterEntityNumberAndBoId == null) {
				qFilterEntityNumberAndBoId = new QFilter("sourceentity", "=", entry.getKey())
						.and(new QFilter("boid", "in", entry.getValue()));

				continue;
			}

			qFilterEntityNumberAndBoId.or(new QFilter("sourceentity", "=", entry.getKey())
					.and(new QFilter("boid", "in", entry.getValue())));
		}

		// The OR group becomes a separate array element, so it is ANDed with the three base
		// conditions.
		qFilterList.add(qFilterEntityNumberAndBoId);
		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * 根据实体标识和BoIds的单据，判断operateDate之后的未取消事件个数。 可用于判断是否为最后一个事件
	 * 
	 * @param busiEventHelper
	 * @param entityBoIdMap
	 * @param operateDate
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static int queryLaterEventCount(HRBaseServiceHelper busiEventHelper, Map<String, Set<Long>> entityBoIdMap,
			Date operateDate) {
		QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
		// A missing map or date means there is nothing to count, so 0 is returned without a
		// database call.
		if (qFilters == null || qFilters.length == 0) {
			return 0;
		}

		return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
	}

	/**
	 * 根据实体标识和BoIds的单据，判断operateDate之后的未取消事件。 可用于判断是否为最后一个事件
	 * 
	 * @param busiEventHelper
	 * @param entityBoIdMap
	 * @param operateDate
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static DynamicObject[] queryLaterEvent(HRBaseServiceHelper busiEventHelper,
			Map<String, Set<Long>> entityBoIdMap, Date operateDate) {
		QFilter[] qFilters = getQueryLaterEventQFilter(entityBoIdMap, operateDate);
		if (qFilters == null || qFilters.length == 0) {
			// Callers get null, not an empty array, when the map or date is missing, and must
			// check for it.
			return null;
		}

		// sourceentity, boid and operatedate come back so callers can see which bo and date each
		// later event belongs to.
		String queryFields = "id,event,sourceentity,boid,operatedate";
		return busiEventHelper.query(queryFields, qFilters);
	}

	@ExcludeFromJacocoGeneratedReport
	private static QFilter[] queryLaterEventByMultiEventQFilter(DynamicObject[] dynamicObjectsOther) {
		// Unlike getQueryLaterEventQFilter, no operatedate condition is added here. The filter
		// matches every executed, uncancelled event of the listed bos.
		if (dynamicObjectsOther == null || dynamicObjectsOther.length == 0) {
			return null;
		}

		List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
		qFilterList.add(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
		qFilterList.add(new QFilter("canceledeventid", "=", 0L));

		Map<String, Set<Long>> entityNumberBoIdMap = Maps.newHashMapWithExpectedSize(16);
		// Rows without a sourceentity, a non-zero boid or an operatedate are skipped. The date is
		// only tested for presence and is not used in the filter.
		for (DynamicObject dynamicObject : dynamicObjectsOther) {
			String entityNumber = dynamicObject.getString("sourceentity");
			if (entityNumber == null) {
				continue;
			}
			long boId = dynamicObject.getLong("boid");
			if (boId == 0) {
				continue;
			}
			Date date = dynamicObject.getDate("operatedate");
			if (date == null) {
				continue;
			}

			// getOrDefault returns the existing set or a fresh one, and putIfAbsent stores only
			// the fresh one. Several rows of one entity therefore add to a single set, and
			// repeated boids collapse.
			Set<Long> boIds = entityNumberBoIdMap.getOrDefault(entityNumber, Sets.newHashSetWithExpectedSize(16));
			boIds.add(boId);
			entityNumberBoIdMap.putIfAbsent(entityNumber, boIds);
		}
		if (entityNumberBoIdMap.isEmpty()) {
			return null;
		}

		QFilter qFilterEntityNumberAndBoId = null;
		for (Map.Entry<String, Set<Long>> entityNumberBoIdEntry : entityNumberBoIdMap.entrySet()) {
			String entityNumber = entityNumberBoIdEntry.getKey();
			Set<Long> boIds = entityNumberBoIdEntry.getValue();

			if (qFilterEntityNumberAndBoId == null) {
				// Uses the same seed-then-OR pattern as getQueryLaterEventQFilter, one
				// (sourceentity and boid in) pair per entity.
				qFilterEntityNumberAndBoId = getMultiEventQFilter(entityNumber, boIds);
				continue;
			}

			qFilterEntityNumberAndBoId.or(getMultiEventQFilter(entityNumber, boIds));
		}

		qFilterList.add(qFilterEntityNumberAndBoId);
		return qFilterList.toArray(new QFilter[0]);
	}

	private static QFilter getMultiEventQFilter(String entityNumber, Set<Long> boIds) {
		return new QFilter("sourceentity", "=", entityNumber).and(new QFilter("boid", "in", boIds));
	}

	/**
	 * 根据给定事件的实体标识和BoIds，查询已执行且未取消的业务事件个数
	 * 
	 * @param busiEventHelper
	 * @param dynamicObjectsOther
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static int queryLaterEventByMultiEventCount(HRBaseServiceHelper busiEventHelper,
			DynamicObject[] dynamicObjectsOther) {

		QFilter[] qFilters = queryLaterEventByMultiEventQFilter(dynamicObjectsOther);
		// The builder returns null for a null or empty input array, or when no row names a bo, which
		// is counted as 0.
		if (qFilters == null) {
			return 0;
		}

		return busiEventHelper.count(busiEventHelper.getEntityName(), qFilters);
	}

	/**
	 * 根据给定事件的实体标识和BoIds，查询已执行且未取消的业务事件
	 * 
	 * @param busiEventHelper
	 * @param dynamicObjectsOther
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static DynamicObject[] queryLaterEventByMultiEvent(HRBaseServiceHelper busiEventHelper,
			DynamicObject[] dynamicObjectsOther) {

		QFilter[] qFilters = queryLaterEventByMultiEventQFilter(dynamicObjectsOther);
		if (qFilters == null) {
			return null;
		}

		String queryFields = "event,sourceentity,boid,operatedate";
		return busiEventHelper.query(queryFields, qFilters);
	}

	/**
	 * 判断BoIds中的业务单据，是否存在晚于operateDate操作时间内且已经执行的业务事件，且事件不为源头单据终结出现。
	 * 
	 * @param hisEventHelper
	 * @param busiEventHelper
	 * @param entityNumber
	 * @param boIds
	 * @param operateDate
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static boolean existsPersonalLaterEvent(HRBaseServiceHelper hisEventHelper,
			HRBaseServiceHelper busiEventHelper, String entityNumber, List<Long> boIds, Date operateDate) {
		if (CollectionUtils.isEmpty(boIds)) {
			return false;
		}

		QFilter[] qFilters = {new QFilter("sourceentity", "=", entityNumber),
				new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
				new QFilter("canceledeventid", "=", 0L), new QFilter("boid", "in", boIds),
				new QFilter("operatedate", ">", operateDate)};

		// First step: collect the event ids of the matching business events. A second query then
		// checks their type on the history-event entity.
		DynamicObject[] dynamicObjects = busiEventHelper.query("event", qFilters);
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			return false;
		}

		// A set removes repeats when several bos share one event.
		Set<Long> eventIdSet = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("event"))
				.collect(Collectors.toSet());
		// Returns true if at least one of those events has an eventtype other than
		// EVENT_TYPE_ORIGIN_ONLY_SINK. If all of them are of that type, the result is false.
		QFilter[] eventQFilters = {new QFilter("id", "in", eventIdSet),
				new QFilter("eventtype", "!=", EventOperateEnums.EVENT_TYPE_ORIGIN_ONLY_SINK.getValue())};

		return hisEventHelper.isExists(eventQFilters);
	}

	/**
	 * 获取eventId 的businessevent的源头单据标识
	 * 
	 * @param busiEventHelper
	 * @param eventId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Set<String> getBusiEventSourceEntites(HRBaseServiceHelper busiEventHelper, Long eventId) {
		QFilter qFilter = new QFilter("event", "=", eventId)
				.and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
		DataSet dataSet = null;
		Set<String> entityNumberSet = null;
		try {
			// The first argument names the query after this class and method.
			dataSet = busiEventHelper.queryDataSet(
					HisEventEntityRepository.class.getName() + ".getBusiEventEntitys", "sourceentity",
					new QFilter[] { qFilter });
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// The set is created on the first row, so the method returns null when no row
				// matches, not an empty set. A row with a null sourceentity still creates the set,
				// which can leave it empty.
				if (entityNumberSet == null) {
					entityNumberSet = new HashSet<>(16);
				}

				String entityNumber = (String) row.get("sourceentity");
				if (entityNumber == null) {
					continue;
				}
				entityNumberSet.add(entityNumber);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return entityNumberSet;
	}

	/**
	 * 获取eventId 的businessevent的源头单据标识及对应的boId
	 * 
	 * @param busiEventHelper
	 * @param eventId
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static Map<String, Set<Long>> getBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper,
			Long eventId) {
		QFilter qFilter = new QFilter("event", "=", eventId)
				.and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()));
		DataSet dataSet = null;
		Map<String, Set<Long>> entityBoIdMap = null;
		try {
			dataSet = busiEventHelper.queryDataSet(
					HisEventEntityRepository.class.getName() + ".getBsEventSourceEntityAndBoIds",
					"sourceentity,boid", new QFilter[] { qFilter });
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// As in getBusiEventSourceEntites, the map stays null when no row matches, and it
				// can be empty if every row is skipped.
				if (entityBoIdMap == null) {
					entityBoIdMap = Maps.newHashMapWithExpectedSize(16);
				}

				String entityNumber = (String) row.get("sourceentity");
				if (entityNumber == null) {
					continue;
				}

				// A null or zero boid is skipped, so every set in the map holds only real bo ids.
				Long boId = (Long) row.get("boid");
				if (boId == null || boId == 0) {
					continue;
				}

				// Groups the boids under their source entity, creating the set for an entity the
				// first time it appears.
				Set<Long> boIdSet = entityBoIdMap.get(entityNumber);
				if (boIdSet == null) {
					boIdSet = Sets.newHashSetWithExpectedSize(16);
					entityBoIdMap.put(entityNumber, boIdSet);
				}
				boIdSet.add(boId);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return entityBoIdMap;
	}

	/**
	 * 查询excludeIdSet事件下除idSet以外已执行的业务事件数量
	 * 
	 * @param busiEventHelper
	 * @param excludeIdSet
	 * @param idSet
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static int getOtherBsEventSourceEntityAndBoIdsCount(HRBaseServiceHelper busiEventHelper,
			Set<Long> excludeIdSet, Set<Long> idSet) {
		// Keeps rows whose event is in excludeIdSet and whose own id is not in idSet. For example,
		// event 10 with business events 1, 2 and 3 and idSet {1} counts 2.
		QFilter qFilter = new QFilter("event", "in", excludeIdSet)
				.and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
						.and(new QFilter("id", "not in", idSet)));

		return busiEventHelper.count(busiEventHelper.getEntityName(), new QFilter[] { qFilter });
	}

	/**
	 * 查询excludeIdSet事件下除idSet以外已执行的业务事件
	 * 
	 * @param busiEventHelper
	 * @param excludeIdSet
	 * @param idSet
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static DynamicObject[] getOtherBsEventSourceEntityAndBoIds(HRBaseServiceHelper busiEventHelper,
			Set<Long> excludeIdSet, Set<Long> idSet) {
		// The filter is the same as in the count method, so the number of rows returned equals
		// that count.
		QFilter qFilter = new QFilter("event", "in", excludeIdSet)
				.and(new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())
						.and(new QFilter("id", "not in", idSet)));

		String queryFields = "id,event,sourceentity,boid,operatedate";
		return busiEventHelper.query(queryFields, new QFilter[] { qFilter });
	}

	/**
	 * 获取当前版本中boid与masterid不同的boId列表
	 * 
	 * @param serviceHelper
	 * @param boIds
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public static List<Long> filterPersonalBoIds(HRBaseServiceHelper serviceHelper, List<Long> boIds) {
		// Returns null rather than an empty list for no input. Callers must handle null.
		if (CollectionUtils.isEmpty(boIds)) {
			return null;
		}

		// Only rows marked as the current version are read, one per bo.
		QFilter[] qFilters = {new QFilter("iscurrentversion", "=", '1'),
				new QFilter("boid", "in", boIds),};

		DataSet dataSet = null;
		List<Long> boIdList = null;
		try {
			dataSet = serviceHelper.queryDataSet(HisEventEntityRepository.class.getName() + ".filterPersonalBoIds",
					"boid,masterid", qFilters);
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// The list is created on the first row. With no rows the result is null; with rows
				// that are all filtered out it is an empty list.
				if (boIdList == null) {
					boIdList = new ArrayList<>(10);
				}

				Long boId = row.getLong("boid");
				Long masterId = row.getLong("masterid");
				// Keeps a bo only when both ids are non-zero and differ. For example, boid 7 with
				// masterid 3 is kept, and boid 5 with masterid 5 is dropped.
				if (boId == null || boId == 0 || masterId == null || masterId == 0
						|| boId.longValue() == masterId.longValue()) {
					continue;
				}

				boIdList.add(row.getLong("boid"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return boIdList;
	}

	public static DynamicObject getEventTableByNumber(String eventGroupNumber) {
		// Builds its own helper for hrcs_entityevent instead of taking one, and returns the single
		// row whose number matches.
		HRBaseServiceHelper hisModelRegHelper = new HRBaseServiceHelper("hrcs_entityevent");
		QFilter qFilter = new QFilter("number", "=", eventGroupNumber);
		return hisModelRegHelper.queryOne("entity,evententity", qFilter.toArray());
	}


	public static DynamicObject getEventGroupByNumber(String eventGroupNumber) {
		// Looks up the registration row by number in hrcs_evententityreg and returns its event,
		// business-event and history-event entity fields.
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_evententityreg");
		QFilter qFilter = new QFilter("number", "=", eventGroupNumber);
		return serviceHelper.queryOne("number,evententity,busevententity,hisevententity", qFilter);
	}

}
