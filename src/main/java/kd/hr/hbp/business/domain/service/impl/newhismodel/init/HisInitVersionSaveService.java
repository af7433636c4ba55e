/*
 * Imports a validated batch of historical-model version rows and saves the ones that can be kept.
 * initVersionSave runs the validation service, then rebuildDataAndErrorMsg drops every
 * business-object group that has any bad row and adds a group-level message to that group's other
 * rows. saveData then stamps the surviving rows in a fixed order: per-row status, boid and modify
 * info first, then version numbers per boid continuing from the stored maximum, then required
 * status flags, and finally one batch save through HRBaseServiceHelper. The error map held by the
 * validation result is filled in place along the way.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.DefaultVersionNumberGenService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 基础历史化模型-存量升级保存数据
 */
public class HisInitVersionSaveService {

    /**
     * Lazily created shared instance; volatile lets the double-checked locking in getInstance
     * publish a fully built object to other threads.
     */
    private static volatile HisInitVersionSaveService service = null;

    /**
     * Private, so getInstance is the only way to obtain the shared instance.
     */
    private HisInitVersionSaveService() {
    }

    /**
     * Returns the one shared instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static HisInitVersionSaveService getInstance() {
        if (service == null) {
            synchronized (HisInitVersionSaveService.class) {
                if (service == null) {
                    service = new HisInitVersionSaveService();
                }
            }
        }
        return service;
    }

    /**
     * 存量的植入与校验
     *
     * @param hisInitVersionApiParam
     * @return
     */
    public HisInitVersionValidateDataAndError initVersionSave(HisInitVersionApiParam hisInitVersionApiParam) {
        // Validation produces the grouped rows, the per-id error messages and the current version
        // of each group, and everything below works only on that result.
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError = HisInitVersionValidateService.getInstance()
                .initVersionValidate(hisInitVersionApiParam);
        // A null result or a base validation failure means nothing was grouped, so the result goes
        // back untouched and nothing is saved.
        if (hisInitVersionValidateDataAndError == null || hisInitVersionValidateDataAndError.getBaseValidateResult() != null) {
            // 通用校验不通过直接返回
            return hisInitVersionValidateDataAndError;
        }
        Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap = hisInitVersionValidateDataAndError.getData();
        Map<Long, List<String>> errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = hisInitVersionValidateDataAndError.getMapCurrentVersion();
        // The current versions supply the entity type; with no current version there is no type to
        // save against, so nothing is saved.
        DynamicObject[] dynamicObjects = mapCurrentVersion.values().toArray(new DynamicObject[0]);
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return hisInitVersionValidateDataAndError;
        }
        // All rows are taken to share the first current version's entity type, which fixes the
        // table the save goes to and whether the initialization status field is written.
        IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityType.getName();
        boolean hasInitStatusFiled = HisCommonService.getInstance().hasInitStatusFiled(dataEntityType, entityNumber);
        // Only groups without any faulty row survive; if every group failed, the result returns
        // carrying the enlarged error map and nothing is saved.
        Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData = rebuildDataAndErrorMsg(errorMessageListMap, boInitGroupKeyListMap);
        if (MapUtils.isEmpty(correctBoGroupData)) {
            return hisInitVersionValidateDataAndError;
        }
        // After the save the surviving groups are stored on the result, so the caller can tell
        // saved groups from rejected ones.
        saveData(correctBoGroupData, mapCurrentVersion, entityNumber, hasInitStatusFiled);
        hisInitVersionValidateDataAndError.setCorrectBoGroupData(correctBoGroupData);
        return hisInitVersionValidateDataAndError;
    }

    /**
     * 重建数据与错误信息
     */
    public Map<BoInitGroupKey, List<DynamicObject>> rebuildDataAndErrorMsg(
            Map<Long, List<String>> errorMessageListMap,
            Map<BoInitGroupKey, List<DynamicObject>> boInitGroupKeyListMap) {
        // With no errors at all, or no data, the input map is returned as is, so every group
        // counts as correct.
        if (MapUtils.isEmpty(errorMessageListMap) || MapUtils.isEmpty(boInitGroupKeyListMap)) {
            return boInitGroupKeyListMap;
        }
        // Errors are keyed by row id, so a group is faulty when the id of any of its rows appears
        // here.
        Set<Long> errorIdSet = errorMessageListMap.keySet();
        // A linked map keeps the groups in the order the validation produced them.
        Map<BoInitGroupKey, List<DynamicObject>> realBoGroupData = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : boInitGroupKeyListMap.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                boInitGroupKeyListMap.remove(entry.getKey());
            }
            // 如果一个BO下存在某一行明细数据存在错误那么所有行都不会保存
            boolean boHasErrorRow = false;
            // A row with a null or zero id also marks the group faulty; for example, ids 11 and 12
            // with 12 in the error map mean neither row is saved.
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                if (id == null || id == 0 || errorIdSet.contains(id)) {
                    boHasErrorRow = true;
                    break;
                }
            }
            if (boHasErrorRow) {
                for (DynamicObject dynamicObject : dynamicObjectList) {
                    Long id = dynamicObject.getLong("id");
                    if (id == null || id == 0) {
                        // 新增的数据就不需要打上错误日志了
                        continue;
                    }
                    List<String> errorMsgList = errorMessageListMap.get(id);
                    if (!CollectionUtils.isEmpty(errorMsgList)) {
                        // 已有错误信息的不再追加
                        continue;
                    }
                    // Row 11 from the example gets a single message saying another version in its
                    // group failed, while row 12 keeps only its own messages. The error map passed
                    // in is changed in place, so the caller's result sees these entries.
                    errorMsgList = Lists.newArrayListWithExpectedSize(dynamicObjectList.size());
                    errorMessageListMap.put(id, errorMsgList);
                    String errorMessage = String.format(ResManager.loadKDString("本分组内有其他版本数据错误，不允许保存。", "HisInitBoService_1", "hrmp-hbp-business"));
                    errorMsgList.add(errorMessage);
                }
            } else {
                // 没有错误数据的BO分组就保存进realBoGroupData
                realBoGroupData.put(entry.getKey(), dynamicObjectList);
            }
        }
        // Holds only the groups in which every row has a non-zero id and no error.
        return realBoGroupData;
    }

    /**
     * 保存数据
     *
     * @param correctBoGroupData
     * @param mapCurrentVersion
     * @param entityNumber
     * @param hasInitStatusFiled
     */
    private void saveData(
            Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData,
            Map<BoInitGroupKey, DynamicObject> mapCurrentVersion,
            String entityNumber,
            boolean hasInitStatusFiled) {
        // The helper is bound to the entity number taken from the current versions, so every row
        // goes to that entity's table.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        if (MapUtils.isEmpty(mapCurrentVersion) || MapUtils.isEmpty(correctBoGroupData)) {
            return;
        }
        List<DynamicObject> allData = Lists.newArrayListWithExpectedSize(10);
        Map<Long, List<DynamicObject>> mapBoIdGroupData = Maps.newHashMapWithExpectedSize(16);
        // The loop is driven by the current-version map, so a correct group that has no current
        // version is not saved.
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            BoInitGroupKey boInitGroupKey = entry.getKey();
            DynamicObject dyCurrent = entry.getValue();
            List<DynamicObject> dynamicObjectList = correctBoGroupData.get(boInitGroupKey);
            if (dyCurrent == null || CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // Sorting works on an array copy, and the sorted rows are what is stored below, so
            // version numbers follow the start dates.
            DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
            // 排序，翻的版本不用再alert，因为已经校验过
            SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjects);
            // Every row in the group takes its boid from the group's current version, tying the
            // imported versions to that business object.
            Long boId = dyCurrent.getLong("boid");
            for (DynamicObject dynamicObject : dynamicObjects) {
                Date startDate = dynamicObject.getDate("bsed");
                Date endDate = dynamicObject.getDate("bsled");
                // Each row's status is derived from its own start and end dates, bsed and bsled.
                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(startDate, endDate);
                setVersion(dynamicObject, boId, dataStatus, hasInitStatusFiled);
            }
            // Rows are regrouped by boid because version numbers continue per business object
            // rather than per group key; groups sharing a boid are numbered one after the other.
            mapBoIdGroupData.computeIfAbsent(boId, key -> Lists.newArrayList()).addAll(Arrays.asList(dynamicObjects));
            allData.addAll(dynamicObjectList);
        }
        if (MapUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }
        if (CollectionUtils.isNotEmpty(allData)) {
            // Version numbers are set after setVersion has written boid, and every field is
            // written before the single batch save of all groups' rows.
            setVersionNumber(serviceHelper, mapBoIdGroupData);
            setCommonField(allData);
            serviceHelper.save(allData.toArray(new DynamicObject[allData.size()]));
        }
    }

    /**
     * 给其他字段设置值
     *
     * @param newDynamicObjectList
     */
    private void setCommonField(List<DynamicObject> newDynamicObjectList) {
        if (CollectionUtils.isEmpty(newDynamicObjectList)) {
            return;
        }
        // The property check uses the first row's type, so all rows are assumed to share one
        // entity type; each field is set only where that type has it.
        DataEntityPropertyCollection dataEntityPropertyCollection = newDynamicObjectList.get(0).getDataEntityType().getProperties();
        for (DynamicObject dynamicObject : newDynamicObjectList) {
            if (dataEntityPropertyCollection.containsKey("status")) {
                // 初始化动态对象"状态"必填
                dynamicObject.set("status", "C");
            }
            if (dataEntityPropertyCollection.containsKey("enable")) {
                // 初始化动态对象"启用状态"必填
                dynamicObject.set("enable", "1");
            }
        }
    }

    /**
     * 设置版本号
     *
     * @param mapBoIdGroupData
     */
    private void setVersionNumber(HRBaseServiceHelper serviceHelper, Map<Long, List<DynamicObject>> mapBoIdGroupData) {
        if (MapUtils.isEmpty(mapBoIdGroupData)) {
            return;
        }
        Set<Long> boIdSet = mapBoIdGroupData.keySet();
        // One lookup fetches the highest stored version number of every boid in the batch.
        Map<Long, String> boIdMaxNumberMap = DefaultVersionNumberGenService.getInstance().getMaxVersionNumber(serviceHelper, boIdSet);
        for (Map.Entry<Long, List<DynamicObject>> entry : mapBoIdGroupData.entrySet()) {
            Long boId = entry.getKey();
            // 是否从1开始，每个BO单独计算起始号
            int number = 0;
            // With no stored numbers for any boid, every boid starts at 1.
            if (MapUtils.isEmpty(boIdMaxNumberMap)) {
                number = 1;
            }
            if (number == 0) {
                // 获取最大的
                String maxVersion = boIdMaxNumberMap.get(boId);
                // 不为空且以V打头的话，以最大版本号作为起始号
                if (StringUtils.isEmpty(maxVersion)) {
                    number = 1;
                } else if (maxVersion.startsWith(DefaultVersionNumberGenService.HISVERSION_PREFIX)) {
                    // A stored "V0003" becomes "00003" and parses to 3, so the first row of that
                    // boid receives the version built from 3; an unparsable or non-V value falls
                    // back to 1.
                    maxVersion = maxVersion.replaceFirst(DefaultVersionNumberGenService.HISVERSION_PREFIX, "0");
                    try {
                        number = Integer.parseInt(maxVersion);
                    } catch (NumberFormatException exception) {
                        number = 1;
                    }
                } else {
                    number = 1;
                }
            }
            List<DynamicObject> dynamicObjectList = entry.getValue();
            for (DynamicObject dynamicObject : dynamicObjectList) {
                String versionNumber = DefaultVersionNumberGenService.getInstance().getVersionByNumber(number);
                // 升级保存的数据生成默认的版本号
                dynamicObject.set("hisversion", versionNumber);
                // Rows then get consecutive numbers in list order, for example 3, 4, 5.
                number++;
            }
        }
    }


    /**
     * 在BO对象上设置值
     *
     * @param dynamicObject
     * @param boId
     */
    private void setVersion(DynamicObject dynamicObject, Long boId, String dataStatus,
                            boolean hasInitStatusFiled
    ) {
        // 设置版本状态
        dynamicObject.set("datastatus", dataStatus);
        // 设置当前版本
        dynamicObject.set("iscurrentversion", false);
        // The row is tied to the current version's boid and flagged as not current; setMastId and
        // setSimpleModifyInfo then fill the remaining bookkeeping fields.
        dynamicObject.set("boid", boId);
        DynamicObjectCommonService.getInstance().setMastId(dynamicObject);
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dynamicObject);
        // 这种场景不是用户手动单据操作生成的，所以要设置*初始化状态*是已初始化状态
        if (hasInitStatusFiled) {
            // 初始化状态-已初始化
            dynamicObject.set("initstatus", "0");
        }
    }


    /**
     * Collects the boid of each current version; several groups with the same boid add only one
     * entry.
     */
    private Set<Long> buildBoIdSet(
            Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        Set<Long> boIdSet = Sets.newHashSetWithExpectedSize(mapCurrentVersion.size());
        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            DynamicObject dyCurrent = entry.getValue();
            Long boId = dyCurrent.getLong("boid");
            boIdSet.add(boId);
        }
        return boIdSet;
    }


}
