/*
 * Assigns history version numbers of the form "V" plus at least four digits to history rows,
 * continuing from the highest version already stored for each boid. getVersionNumber sorts rows by
 * iscurrentversion, blanks the version on current rows and groups history rows by boid. It then
 * fetches the stored versions through HisCommonEntityRepository and numbers each group in array
 * order from the next free version. getMaxVersionNum, addVersionNumber and getVersionByNumber
 * parse and format version strings. getMaxVersionNumber and buildMaxVersionMap offer batch lookups
 * of per-boid versions.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IVersionNumberGenService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 历史数据版本生成逻辑
 * <p>
 * V0001开始，自动递增
 */
public class DefaultVersionNumberGenService implements IVersionNumberGenService {

	private static final Log LOGGER = LogFactory.getLog(DefaultVersionNumberGenService.class);
	/**
	 * Must be volatile so that the double-checked locking in getInstance never hands out a partly
	 * built instance.
	 */
	private static volatile DefaultVersionNumberGenService service = null;

	public static final String HISVERSION_PREFIX = "V";
	private static final String HISVERSION_DEFAULT = HISVERSION_PREFIX + "0001";

	public static DefaultVersionNumberGenService getInstance() {
		if (service == null) {
			synchronized (DefaultVersionNumberGenService.class) {
				// The second check inside the lock keeps two racing threads from both creating an
				// instance.
				if (service == null) {
					service = new DefaultVersionNumberGenService();
				}
			}
		}
		return service;
	}

	@Override
	public void getVersionNumber(HisVersionNumberBo hisVersionNumberBo) {
		DynamicObject[] dataCol = hisVersionNumberBo.getHisDyns();
		String entityNumber = hisVersionNumberBo.getEntityNumber();
		boolean cancel_notSupported = hisVersionNumberBo.isCancel_notSupported();
		// With no rows or no entity number, no row is changed.
		if (null == dataCol || 0 == dataCol.length || StringUtils.isEmpty(entityNumber)) {
			return;
		}
		// Only rows whose iscurrentversion reads exactly as "false" count as history rows; every
		// other row is treated as current.
		List<DynamicObject> versionData = Arrays.stream(dataCol)
				.filter(dy -> Boolean.toString(false).equals(dy.getString("iscurrentversion")))
				.collect(Collectors.toList());
		List<DynamicObject> currentData = Arrays.stream(dataCol).collect(Collectors.toList());
		currentData.removeAll(versionData);
		for (DynamicObject currentDy : currentData) {
			// Current rows never carry a version number.
			currentDy.set("hisversion", "");
		}
		Map<Long, List<DynamicObject>> mapBoIdVersionData = Maps.newHashMapWithExpectedSize(16);
		for (DynamicObject dynamicObject : versionData) {
			long boid = dynamicObject.getLong("boid");
			// Each group keeps the rows' original array order, and that order decides which row
			// gets the lower number.
			mapBoIdVersionData.computeIfAbsent(boid, (key) -> new ArrayList(16)).add(dynamicObject);
		}
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
		List<DynamicObject> versionDataList = Lists.newArrayListWithExpectedSize(16);
		Map<Long, List<String>> mapVersionNumber = null;
		if (cancel_notSupported) {
			mapVersionNumber = HisCommonEntityRepository.getVersionNumber(serviceHelper, mapBoIdVersionData.keySet());
		} else {
			// The lookup runs under TX.notSupported. A failure is logged and then propagates, as it
			// does when cancel_notSupported is true, so no boid restarts at V0001.
			try (TXHandle txHandle = TX.notSupported()) {
				mapVersionNumber = HisCommonEntityRepository.getVersionNumber(serviceHelper, mapBoIdVersionData.keySet());
			} catch (Exception e) {
				LOGGER.error(e);
				throw e;
			}
		}
		for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdVersionData.entrySet()) {
			String hisVersion = HISVERSION_DEFAULT;
			Long boid = entry.getKey();
			//当前boid对应所有历史数据
			List<DynamicObject> dynamicObjects = entry.getValue();
			//获取该boid下最大版本号的历史数据
			if (mapVersionNumber != null && mapVersionNumber.containsKey(boid)) {
				// getMaxVersionNum returns the version after the highest stored one, for example
				// V0003 and V0007 give V0008.
				List<String> listVersion = mapVersionNumber.get(boid);
				hisVersion = getMaxVersionNum(listVersion);
			}
			//递增版本号
			for (DynamicObject dynamicObject : dynamicObjects) {
				// Rows are numbered in sequence: with V0002 as the stored maximum, two rows get
				// V0003 and V0004.
				dynamicObject.set("hisversion", hisVersion);
				hisVersion = addVersionNumber(hisVersion);
				versionDataList.add(dynamicObject);
			}
		}
		currentData.addAll(versionDataList);
	}

	/**
	 * 批量查询版本号并计算每个boid的下一个版本号
	 */
	public Map<Long, String> getMaxVersionNumber(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
		// Returns null, not an empty map, for missing inputs.
		if (serviceHelper == null || CollectionUtils.isEmpty(boIdSet)) {
			return null;
		}
		Map<Long, String> mapVersionNumber = new HashMap<>(boIdSet.size());
		Map<Long, List<String>> mapVersionNumberList = HisCommonEntityRepository.getVersionNumber(serviceHelper, boIdSet);
		for (Long boId : boIdSet) {
			List<String> listVersion = mapVersionNumberList.get(boId);
			// Boids with no stored version are left out of the result, so callers must supply
			// their own default.
			if (CollectionUtils.isEmpty(listVersion)) {
				continue;
			}
			// The stored value is the next version to use, not the maximum itself.
			String hisVersion = getMaxVersionNum(listVersion);
			mapVersionNumber.put(boId, hisVersion);
		}
		return mapVersionNumber;
	}

	private String getMaxVersionNum(List<String> listVersion) {
		if (listVersion == null || listVersion.size() <= 0) {
			return HISVERSION_DEFAULT;
		} else {
			// Keying by the numeric part makes V0010 sort after V0009 and collapses duplicate
			// numbers into one entry.
			Map<Long, String> mapNumberVersion = new HashMap(listVersion.size());
			for (String version : listVersion) {
				if (StringUtils.isEmpty(version)) {
					continue;
				}
				// Drops the one-character prefix; a non-numeric remainder throws
				// NumberFormatException.
				mapNumberVersion.put(Long.parseLong(version.substring(1)), version);
			}

			List<Long> numbers = new ArrayList<>(mapNumberVersion.keySet());
			Collections.sort(numbers);

			// The list is empty when every stored entry was empty, so numbering starts at V0001.
			if (numbers.size() > 0) {
				return addVersionNumber(mapNumberVersion.get(numbers.get(numbers.size() - 1)));
			} else {
				return HISVERSION_DEFAULT;
			}
		}
	}

	private String addVersionNumber(String hisVersion) {
		// For example "V0009" parses to 9 and becomes "V0010".
		int number = Integer.parseInt(hisVersion.substring(1));
		number++;
		return getVersionByNumber(number);
	}

	public String getVersionByNumber(int number) {
		String numStr = String.valueOf(number);
		String hisVersion;
		// Pads to four digits, so 5 gives V0005; numbers of five or more digits are kept whole, so
		// 12345 gives V12345.
		if (numStr.length() < 4) {
			int zeroCount = 4 - numStr.length();
			StringBuilder stringBuilder = new StringBuilder(HISVERSION_PREFIX);
			for (int j = 0; j < zeroCount; j++) {
				stringBuilder.append("0");
			}
			hisVersion = stringBuilder.append(numStr).toString();
		} else {
			hisVersion = HISVERSION_PREFIX + numStr;
		}
		return hisVersion;
	}

	/**
	 * Maps each boid to the numeric part of its last stored history version in the query's sort
	 * order; an empty version counts as 0.
	 */
	public Map<Long, Integer> buildMaxVersionMap(HRBaseServiceHelper serviceHelper, Set<Long> boIdSet) {
		QFilter boIDFilter = new QFilter("boid", "in", boIdSet);
		QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", '0');
		QFilter hisVersionFilter = new QFilter("hisversion", "is not null", "");
		DataSet dataSet = null;
		Map<Long, Integer> mapResult = Maps.newHashMapWithExpectedSize(16);
		try {
			dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".queryVersionNumber",
					"boid,hisversion", new QFilter[]{boIDFilter, isCurrentFilter, hisVersionFilter},
					"boid asc,hisversion asc");
			// Rows arrive sorted by boid, then hisversion as text, so each put overwrites the
			// previous one and the last row per boid wins.
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long boId = row.getLong("boid");
				String version = row.getString("hisversion");
				int number;
				if (version == null || version.length() == 0) {
					number = 0;
				} else {
					number = Integer.parseInt(version.substring(1));
				}
				mapResult.put(boId, number);
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return mapResult;
	}
}
