/*
 * Lazily created singleton that reads version data for a history-versioned entity. Each method
 * builds a fresh HRBaseServiceHelper for the entity number it is given, queries by id or by boid,
 * and closes any DataSet in a finally block. Temporary versions are recognised by datastatus TEMP,
 * and the current version by iscurrentversion. getNotInitStatus gets the current version's first
 * effective date and the non-current init statuses from one combined query. The instance holds no
 * state, so one instance serves all callers.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcNoInitResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *
 * 历史数据版本相关查询 采用单例模式
 *
 */
public class HisLineTimeDao {

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile HisLineTimeDao dao = null;

	private HisLineTimeDao() {
	}

	/**
	 * 获取单例
	 * @return
	 */
	public static HisLineTimeDao getInstance() {
		if (dao == null) {
			synchronized (HisLineTimeDao.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (dao == null)
					dao = new HisLineTimeDao();
			}
		}
		return dao;
	}

	/**
	 * 判断该单据当前是否存在临时版本
	 *
	 * @param entityId
	 * @param pkId
	 * @return
	 */
	public boolean hasTempVersion(String entityId, Object pkId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
		QFilter[] qFilters = {new QFilter("id", "=", pkId)};

		DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".hasTempVersion", "ismodify", qFilters);
		try {
			// Only the first row is read. The result is true only when its ismodify value, as a
			// string, equals "true".
			return HRStringUtils.equals(dataSet.next().getString("ismodify"), "true");
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * 查询该单据当前所有的临时版本
	 *
	 * @param entityId
	 * @param pkId
	 * @return
	 */
	public DynamicObjectCollection queryAllTempVersions(String entityId, Object pkId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
		QFilter[] qFilters = {new QFilter("boid", "=", pkId),
				new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus())};

		// Temporary versions are rows whose boid points at the bo and whose datastatus is TEMP.
		// Only the listed fields are loaded.
		return helper.queryOriginalCollection("id, name, number, bsed, bsled, modifier, modifytime", qFilters);
	}

	/**
	 * 查询该单据当前所有的临时版本
	 *
	 * @param entityId
	 * @param boId
	 * @return
	 */
	public List<Long> queryAllTempVersionsId(String entityId, Long boId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);

		QFilter[] qFilters = {new QFilter("boid", "=", boId),
				new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus())};

		List<Long> idList = Lists.newArrayListWithCapacity(16);
		DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".queryAllTempVersionsId", "id", qFilters);
		try {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				idList.add(id);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return idList;
	}

	/**
	 * 查询对应数据的使用状态
	 * @param entityId
	 * @param pkIds
	 * @return
	 */
	@ExcludeFromJacocoGeneratedReport
	public Map<Object, String> queryEnables(String entityId, Set<Object> pkIds) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);

		QFilter[] qFilters = {new QFilter("id", "in", pkIds)};

		// The result is keyed by the id exactly as the row returns it. Ids with no matching row
		// are simply absent from the map.
		Map<Object, String> enableMap = Maps.newHashMapWithExpectedSize(pkIds.size());

		DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".queryAllTempVersions", "id, enable", qFilters);
		try {
			for (Row row : dataSet) {
				Object pk = row.get("id");
				String enable = row.getString("enable");
				enableMap.put(pk, enable);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return enableMap;
	}

	/**
	 * 判断当前数据是否为系统预置
	 * @param entityId
	 * @param boId
	 * @return
	 */
	public Object queryCurrentDataIsSysPreset(String entityId, Object boId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);

		QFilter[] qFilters = {new QFilter("id", "=", boId)};
		DynamicObject dy = helper.queryOriginalOne("issyspreset", qFilters);
		// The raw field value is returned unconverted, so its type is whatever the entity stores.
		return dy.get("issyspreset");

	}


	/**
	 * 查询非当前版本的未初始化/初始化中状态，以及当前版本的首次生效日期
	 *
	 * @param entityNumber
	 * @param boId
	 * @return 当前版本不存在首次生效日期时返回null
	 */
	public HisVersionCalcNoInitResult getNotInitStatus(String entityNumber, Object boId) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);

		// Matches non-current versions with initstatus "0" or "1"; the OR below adds the current
		// version. Everything is limited to the one boid.
		QFilter qFilterInitVersion = new QFilter("iscurrentversion", "=", '0')
				.and(new QFilter("initstatus", "in", Arrays.asList("0", "1")));

		QFilter qFilterCurrentVersion = new QFilter("iscurrentversion", "=", '1');

		QFilter qFilterBoId = new QFilter("boid", "=", boId);
		QFilter qFilterAll = qFilterBoId.and(qFilterInitVersion.or(qFilterCurrentVersion));
		QFilter[] qFilters = {qFilterAll};

		Set<String> initStatusSet = Sets.newHashSetWithExpectedSize(2);
		Date firstEffDate = null;
		DataSet dataSet = helper.queryDataSet(HisLineTimeDao.class.getName() + ".getNotInitStatus", "initstatus,iscurrentversion,firstbsed", qFilters);
		try {
			for (Row row : dataSet) {
				Boolean isCurrentVersion = row.getBoolean("iscurrentversion");
				// The first current row supplies firstbsed, and other rows contribute their
				// initstatus. For example, rows (current, D), (non-current, "0"), (non-current,
				// "1") give {"0","1"} and D.
				if (isCurrentVersion && firstEffDate == null) {
					firstEffDate = row.getDate("firstbsed");
				} else {
					String initstatus = row.getString("initstatus");
					if ("0".equals(initstatus) || "1".equals(initstatus)) {
						initStatusSet.add(initstatus);
					}
				}

			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		// With no current version, or one without a firstbsed, the result is null, even if init
		// statuses were found.
		if (firstEffDate == null) {
			return null;
		}

		HisVersionCalcNoInitResult hisVersionCalcNoInitResult = new HisVersionCalcNoInitResult();
		hisVersionCalcNoInitResult.setSetResult(initStatusSet);
		hisVersionCalcNoInitResult.setFirstEffDate(firstEffDate);
		return hisVersionCalcNoInitResult;
	}

}
