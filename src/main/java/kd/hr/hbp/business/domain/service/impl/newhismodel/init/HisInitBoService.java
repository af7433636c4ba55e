/*
 * Turns a batch of history-model rows into saved business objects. Input is first checked by
 * HisInitBoValidateService. Any group holding a bad or id-less row is dropped, and its other rows
 * get an error message. Each remaining group gets a boId and dated, numbered versions, plus one
 * current-version row copied from the effecting version. Event building and a single batch save
 * follow, and a save failure comes back as the base validation message. The steps must run in this
 * order, because each one reads the rows the step before it changed.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.DefaultVersionNumberGenService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 历史模型bo初始化
 */

public class HisInitBoService {
	/**
	 * Lazy singleton using double-checked locking; volatile makes other threads see a fully built
	 * instance once the reference is non-null.
	 */
	private volatile static HisInitBoService service = null;

	/**
	 * Private, so getInstance is the only way to obtain the service.
	 */
	private HisInitBoService() {

	}

	public static HisInitBoService getInstance() {
		if (service == null) {
			synchronized (HisInitBoService.class) {
				// The second check inside the lock stops two threads that both passed the first
				// check from creating two instances.
				if (service == null) {
					service = new HisInitBoService();
				}
			}
		}
		return service;
	}

	/**
	 * 初始化数据
	 *
	 * @param hisInitBoApiParam 入参对象
	 *
	 * @return HisInitDataAndError 初始化后的数据、错误信息对象及基础校验结果
	 */
	public HisInitDataAndError initBo(HisInitBoApiParam hisInitBoApiParam) {
		// 基本的异常验证
		HisInitValidateDataAndError hisInitValidateDataAndError
				= HisInitBoValidateService.getInstance().initBoValidate(hisInitBoApiParam);
		HisInitDataAndError hisInitDataAndError = new HisInitDataAndError();
		hisInitDataAndError.setBaseValidateResult(hisInitValidateDataAndError.getBaseValidateResult());
		hisInitDataAndError.setErrorMessageListMap(hisInitValidateDataAndError.getErrorMessageListMap());
		// A non-null base result rejects the whole batch before grouping or saving; the caller
		// gets the validation errors unchanged.
		if (hisInitValidateDataAndError.getBaseValidateResult() != null) {
			return hisInitDataAndError;
		}
		// 获取校验通过正确的数据
		Map<Long, List<String>> errorMessageListMap = hisInitValidateDataAndError.getErrorMessageListMap();
		Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap = hisInitValidateDataAndError.getData();

		// Groups with any failing row are removed as a whole, and messages for their remaining
		// rows are added to errorMessageListMap.
		Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = rebuildDataAndErrorMsg(errorMessageListMap,
				boInitGroupKeyListMap);

		// 表名称
		IDataEntityType dataEntityType =
				hisInitBoApiParam.getDynamicObjects()[0].getDataEntityType();
		String entityNumber = dataEntityType.getName();

		// boGroup的BO初始化
		Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap = initBoGroupData(entityNumber, realBoGroupData);

		// 保存事件
		buildHisTransBoAndSaveEvent(hisInitBoApiResultMap, entityNumber);

		// saveData returns null on success or the exception message on failure; that value
		// overwrites the base result, so a non-null value here means the built data in the result
		// was not persisted.
		String errorMessage = saveData(hisInitBoApiResultMap, entityNumber);

		hisInitDataAndError.setBaseValidateResult(errorMessage);
		hisInitDataAndError.setData(hisInitBoApiResultMap);
		return hisInitDataAndError;
	}

	/**
	 * 过滤掉数据中存在错误的，并且加上错误信息
	 */
	public Map<BoInitGroupKey, List<DynamicObject>> rebuildDataAndErrorMsg(
			Map<Long, List<String>> errorMessageListMap,
			Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap) {

		// If either map is empty, the grouped map is returned as is, without any filtering.
		if (MapUtils.isEmpty(errorMessageListMap) || MapUtils.isEmpty(boInitGroupKeyListMap)) {
			return boInitGroupKeyListMap;
		}

		// 重构数据
		Set<Long> errorIdSet = errorMessageListMap.keySet();
		// A LinkedHashMap keeps the groups in input order, which later decides which pre-generated
		// id each group takes.
		Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = Maps.newLinkedHashMapWithExpectedSize(16);
		for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : boInitGroupKeyListMap.entrySet()) {
			List<DynamicObject> dynamicObjectList = entry.getValue();
			if (CollectionUtils.isEmpty(dynamicObjectList)) {
				boInitGroupKeyListMap.remove(entry.getKey());
			}
			// A group is rejected when any row has a null or zero id or an id already present in
			// the error map.
			boolean boHasErrorRow = false;
			// 判断数据中具有错误行的分组
			for (DynamicObject dynamicObject : dynamicObjectList) {
				Long id = dynamicObject.getLong("id");
				// Example: a group with ids 11, 12 and 13 where 12 has an error is rejected; rows
				// 11 and 13 then get the group message, and row 12 keeps its own messages.
				if (id == null || id == 0 || errorIdSet.contains(id)) {
					boHasErrorRow = true;
					break;
				}
			}
			if (boHasErrorRow) {
				// 过滤掉boId分组内与有错误的版本行
				for (DynamicObject dynamicObject : dynamicObjectList) {
					Long id = dynamicObject.getLong("id");
					// Rows without an id cannot be keyed in the error map, so they get no message.
					if (id == null || id == 0) {
						continue;
					}
					List<String> errorMsgList = errorMessageListMap.get(id);
					// Only rows with no message yet get the group message, so a row's own errors
					// are neither replaced nor repeated.
					if (CollectionUtils.isEmpty(errorMsgList)) {
						errorMsgList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
						errorMessageListMap.put(id, errorMsgList);
						String errorMessage = String.format(
								ResManager.loadKDString("本分组内有其他版本数据错误，不允许保存。", "HisInitBoService_1", "hrmp-hbp-business", new Object[0]));
						errorMsgList.add(errorMessage);
					}
				}
			} else {
				realBoGroupData.put(entry.getKey(), dynamicObjectList);
			}
		}
		return realBoGroupData;
	}

	/**
	 * 初始化bo
	 */
	private Map<BoInitGroupKey, HisInitBoApiResult> initBoGroupData(
			String entityNumber,
			Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData) {
		// 如果数据是空的，那么直接返回
		if (MapUtils.isEmpty(realBoGroupData)) {
			return Maps.newHashMap();
		}

		// 保存结果数据
		Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap
				= Maps.newHashMapWithExpectedSize(realBoGroupData.size());

		// Fields in ignoreKeys are not copied from the effecting version into the current-version
		// row.
		Set<String> ignoreKeys = HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys();
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

		// One id is generated per group and consumed in iteration order through step; a group that
		// keeps its existing boid still uses up its id.
		long[] ids = ORM.create().genLongIds(entityNumber, realBoGroupData.size());
		int step = 0;
		for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : realBoGroupData.entrySet()) {
			List<DynamicObject> dynamicObjectList = entry.getValue();
			if (CollectionUtils.isEmpty(dynamicObjectList)) {
				continue;
			}
			DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
			// 判断是否已存在boId
			Long boId = getBoId(dynamicObjects, ids[step]);
			step++;
			// 排序
			SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
			Date firstEffDate = dynamicObjects[0].getDate("bsed");
			// 倒序循环，计算失效日期、数据状态
			int length = dynamicObjects.length;
			Date endDate = null;
			DynamicObject dynamicObjectCurrent = serviceHelper.generateEmptyDynamicObject();
			// 记录一下正在生效的版本，当前版本需要从它拷贝
			DynamicObject effDynamicObject = null;
			// 保存合并的数据
			List<DynamicObject> newDynamicObjectList = Lists.newArrayListWithExpectedSize(length + 1);
			// Walking from latest to earliest, each version ends the day before the next one
			// starts, and the latest ends on the getDate2999 date. Example: starts on day 10 and
			// day 40 give ends of day 39 and the 2999 date.
			for (int i = length - 1; i >= 0; i--) {
				DynamicObject dynamicObject = dynamicObjects[i];
				Date startDate = dynamicObject.getDate("bsed");
				if (i == length - 1) {
					endDate = HisEffDateCommonService.getInstance().getDate2999(null);
				}
				dynamicObject.set("bsled", endDate);
				// 计算数据状态
				String dataStatus =
						HisEffDateCommonService.getInstance().calcDataStatus(startDate, endDate);
				// If more than one version were reported as effecting, the earliest one would win
				// because the loop runs backwards.
				if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
					effDynamicObject = dynamicObject;
				}
				endDate = HRDateTimeUtils.addDays(-1, startDate);
				// 设置版本信息
				setVersion(dynamicObject, boId, dataStatus, i + 1);
				// 追加历史版本数据
				newDynamicObjectList.add(dynamicObject);
			}
			// 拷贝并且设置当前版本信息
			if (effDynamicObject != null) {
				HRDynamicObjectUtils.copy(effDynamicObject, dynamicObjectCurrent, ignoreKeys, true);
				// The current row shares the effecting row's data but takes boId as its own id.
				setCurrentVersion(dynamicObjectCurrent, boId, effDynamicObject, firstEffDate);
				HisInitBoApiResult hisInitBoApiResult = new HisInitBoApiResult();
				hisInitBoApiResult.setBoId(boId);
				newDynamicObjectList.add(dynamicObjectCurrent);
				hisInitBoApiResult.setDynamicObjectList(newDynamicObjectList);
				// Common fields are applied to the history rows and the current row alike.
				setCommonField(newDynamicObjectList);
				hisInitBoApiResultMap.put(entry.getKey(), hisInitBoApiResult);
			}
		}
		return hisInitBoApiResultMap;
	}

	/**
	 * Property presence is checked once, on the first row's entity type, and relies on every row
	 * sharing that type.
	 */
	private void setCommonField(List<DynamicObject> newDynamicObjectList) {
		if (CollectionUtils.isEmpty(newDynamicObjectList)) {
			return;
		}
		// 设置状态、启用状态和版本来源
		DataEntityPropertyCollection dataEntityPropertyCollection =
				newDynamicObjectList.get(0).getDataEntityType().getProperties();
		for (DynamicObject dynamicObject : newDynamicObjectList) {
			if (dataEntityPropertyCollection.containsKey("status")) {
				// status is always overwritten, while enable and versionsource are filled only
				// when empty, so values supplied by the caller survive.
				dynamicObject.set("status", "C");
			}
			if (dataEntityPropertyCollection.containsKey("enable")) {
				String enable = dynamicObject.getString("enable");
				if (HRStringUtils.isEmpty(enable)) {
					dynamicObject.set("enable", "1");
				}
			}
			if (dataEntityPropertyCollection.containsKey("versionsource")) {
				String versionSource = dynamicObject.getString("versionsource");
				if (HRStringUtils.isEmpty(versionSource)) {
					dynamicObject.set("versionsource", "1");
				}
			}
		}
	}

	/**
	 * 设置每个版本的字段
	 */
	private void setVersion(DynamicObject dynamicObject,
							Long boId,
							String dataStatus, int number) {
		dynamicObject.set("datastatus", dataStatus);
		// 当前版本
		dynamicObject.set("iscurrentversion", false);
		String versionNumber =
				DefaultVersionNumberGenService.getInstance().getVersionByNumber(number);
		dynamicObject.set("hisversion", versionNumber);
		dynamicObject.set("boid", boId);

		// 主记录ID
		DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
		// 设置创建、修改信息
		DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
	}

	/**
	 * 设置当前版本的bo信息
	 */
	private void setCurrentVersion(DynamicObject dynamicObjectCurrent,
								   Long boId,
								   DynamicObject effDynamicObject,
								   Date firstEffDate) {
		dynamicObjectCurrent.set("iscurrentversion", true);
		// sourcevid links the current row back to the history version it was copied from.
		dynamicObjectCurrent.set("sourcevid", effDynamicObject.get("id"));

		// 用业务id替换掉id
		dynamicObjectCurrent.set("id", boId);
		dynamicObjectCurrent.set("boid", boId);
		// 是否变动
		dynamicObjectCurrent.set("ismodify", "0");

		// 首次生效日期
		dynamicObjectCurrent.set("firstbsed", firstEffDate);

		// 设置创建、修改信息
		DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObjectCurrent);
		// 如果有主记录ID，设置为boId
		if (dynamicObjectCurrent.getDataEntityType().getProperties().containsKey("masterid")) {
			dynamicObjectCurrent.set("masterid", boId);
		}
	}

	/**
	 * 从数据行中获取boid，所有数据行的boid相同且不为0时使用该boid，否则使用新的boid
	 */
	private Long getBoId(DynamicObject[] dynamicObjects, Long newBoId) {
		// Example: boids {5, 5} reuse 5; {0, 0} collapse to {0} and take newBoId; {5, 0} has two
		// values and also takes newBoId.
		Set<Long> defineBoIdSet = Arrays.stream(dynamicObjects)
				.map(x -> x.getLong("boid"))
				.collect(Collectors.toSet());
		//只有一个boId
		if (defineBoIdSet != null && defineBoIdSet.size() == 1) {
			Long[] defineBoIds = defineBoIdSet.toArray(new Long[1]);
			if (defineBoIds[0] != 0) {
				return defineBoIds[0];
			}
		}

		// 创建新的boId
		return newBoId;
	}

	private void buildHisTransBoAndSaveEvent(Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap,
											 String entityNumber) {
		if (MapUtils.isEmpty(hisInitBoApiResultMap)) {
			return;
		}
		for (Map.Entry<BoInitGroupKey, HisInitBoApiResult> entry : hisInitBoApiResultMap.entrySet()) {
			HisInitBoApiResult hisInitBoApiResult = entry.getValue();
			Long boId = hisInitBoApiResult.getBoId();
			List<DynamicObject> dynamicObjectList = hisInitBoApiResult.getDynamicObjectList();
			// boId不为空且有数据时才保存事件
			if (boId != null && !CollectionUtils.isEmpty(dynamicObjectList)) {
				HisTransBo hisTransBo = new HisTransBo();

				// A result holding one row is recorded as a single-type batch, and more rows as an
				// atom-type batch.
				if (dynamicObjectList.size() == 1) {
					hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue());
				} else {
					hisTransBo.setTransBatchType(EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
				}
				// 事务组Bo
				List<HisTransBusinessBo> hisTransBusinessBoList = Lists.newArrayListWithExpectedSize(1);
				HisTransBusinessBo hisTransBusinessBo = new HisTransBusinessBo();
				hisTransBusinessBo.setBoId(boId);
				hisTransBusinessBo.setEntityNumber(entityNumber);
				hisTransBusinessBoList.add(hisTransBusinessBo);
				hisTransBo.setListHisTransBusinessBo(hisTransBusinessBoList);

				// 版本交易Bo
				List<HisTransVersionBo> hisTransVersionBoList =
						Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
				// One version entry is made per row id, including the current row, whose id is the
				// boId.
				for (DynamicObject dynamicObject : dynamicObjectList) {
					HisTransVersionBo hisTransVersionBo = new HisTransVersionBo();
					hisTransVersionBo.setVersionId(dynamicObject.getLong("id"));
					hisTransVersionBoList.add(hisTransVersionBo);
				}
				hisTransBusinessBo.setListHisTransVersionBo(hisTransVersionBoList);

				// 保存事件
				HisModelEventService.getInstance().saveEvent(hisTransBo);
			}
		}
	}

	private String saveData(Map<BoInitGroupKey, HisInitBoApiResult> hisInitBoApiResultMap,
							String entityNumber) {
		if (MapUtils.isEmpty(hisInitBoApiResultMap)) {
			return null;
		}

		// All groups are merged into one array, so the whole batch is saved in a single call and
		// succeeds or fails together.
		HisInitBoApiResult[] hisInitBoApiResults
				= hisInitBoApiResultMap.values().toArray(new HisInitBoApiResult[hisInitBoApiResultMap.size()]);
		if (hisInitBoApiResults == null || hisInitBoApiResults.length == 0) {
			return null;
		}

		List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(10);
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

		// 合并数据
		for (HisInitBoApiResult hisInitBoApiResult : hisInitBoApiResults) {
			dynamicObjectList.addAll(hisInitBoApiResult.getDynamicObjectList());
		}

		if (CollectionUtils.isEmpty(dynamicObjectList)) {
			return null;
		}

		DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
		try {
			// 保存合并的数据
			serviceHelper.save(dynamicObjects);
			return null;
		} catch (Exception ex) {
			return ex.getMessage();
		}
	}
}
