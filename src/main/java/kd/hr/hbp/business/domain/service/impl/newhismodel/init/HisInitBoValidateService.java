/*
 * Validates a batch of dynamic objects submitted for history-data initialization and groups them
 * into business objects (BOs) by the values of the chosen group fields. initBoValidate first
 * checks the parameter itself. It then groups the records and records per-record errors, and can
 * optionally check that no live database row already holds the same group values. Last, it runs
 * per-group effective-date and business-field checks. Every step writes into one shared map from
 * record id to error messages, so a record can collect several messages; the result always carries
 * the grouped data and carries the error map only when something failed.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 历史数据初始化，校验辅助服务
 *
 * 【入参】：
 * DynamicObject[] dynamicObjects  动态对象数组
 * Set<String> boGroupFields          BO分组字段
 *
 * 【校验过程】
 * 1、公共校验：ID不为空、BO分组字段值不为空、BO分组字段不支持多语言字段，按BO分组字段值构建分组数据
 *
 * 2、校验BO分组字段的值在数据库中是否已存在（排除已删除、已废弃的数据）
 *
 * 3、历史字段校验
 * 3.1 生效日期不为空、BO分组内生效日期不重复、不允许填写失效日期
 * 3.2 最早生效版本的生效日期，不得晚于当前日期
 *
 * 4、业务校验
 * 4.1 枚举，数据状态
 * 4.2 枚举，使用状态
 * 4.3 创建组织一致性校验，同一个BO下
 * 4.4 控制策略一致性，同一个BO下
 */
public class HisInitBoValidateService {

    /**
     * Holds the single instance; volatile so the double-checked locking in getInstance never hands
     * another thread a partly constructed object.
     */
    private static volatile HisInitBoValidateService service = null;

    private HisInitBoValidateService() {

    }

    public static HisInitBoValidateService getInstance() {
        // The unlocked check avoids synchronizing once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (service == null) {
            synchronized (HisInitBoValidateService.class) {
                if (service == null) {
                    service = new HisInitBoValidateService();
                }
            }
        }
        return service;
    }

    /**
     * 基础校验
     * @param hisInitBoApiParam
     */
    private String initBoBaseValidate(HisInitBoApiParam hisInitBoApiParam) {
        // Returns the first problem found as a localized message, or null when the parameter
        // passes; the caller treats any non-null result as fatal and skips every later check.
        if (hisInitBoApiParam == null) {
            return ResManager.loadKDString("参数不允许为空。", "HisInitBoValidateService_1", "hrmp-hbp-business");
        }
        Set<String> boGroupFields = hisInitBoApiParam.getBoGroupFields();
        if (CollectionUtils.isEmpty(boGroupFields)) {
            return ResManager.loadKDString("参数“BO分组字段”不能为空。", "HisInitBoValidateService_2", "hrmp-hbp-business");
        }
        DynamicObject[] dynamicObjects = hisInitBoApiParam.getDynamicObjects();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return ResManager.loadKDString("参数“动态对象数组”不能为空。", "HisInitBoValidateService_3", "hrmp-hbp-business");
        }
        for (String field : boGroupFields) {
            // Only the first object's type is inspected, so every group field must exist on the
            // entity type of dynamicObjects[0]; the other objects are taken to share it. For
            // fields {"number","org"} where "org" is not a property, the message names "org" and
            // validation stops there.
            if (!dynamicObjects[0].getDynamicObjectType().getProperties().containsKey(field)) {
                return String.format(ResManager.loadKDString("参数“BO分组字段：”%s，在该元数据中不存在。", "HisInitBoValidateService_4", "hrmp-hbp-business", field));
            }
        }
        return null;
    }

    /**
     * 基础数据校验和构建中间辅助Map，方便后续其它相关处理
     * @param hisInitBoApiParam
     * @return
     */
    public HisInitValidateDataAndError initBoValidate(HisInitBoApiParam hisInitBoApiParam) {
        String baseValidateResult = initBoBaseValidate(hisInitBoApiParam);
        // On a base failure the result carries only this message, with no grouped data and no
        // error map, so callers must check it before reading either.
        if (baseValidateResult != null) {
            HisInitValidateDataAndError hisInitValidateDataAndError = new HisInitValidateDataAndError();
            hisInitValidateDataAndError.setBaseValidateResult(baseValidateResult);
            return hisInitValidateDataAndError;
        }
        Set<String> boGroupFields = hisInitBoApiParam.getBoGroupFields();
        DynamicObject[] dynamicObjects = hisInitBoApiParam.getDynamicObjects();
        boolean skipHisFieldValidate = hisInitBoApiParam.isSkipHisFieldValidate();
        boolean skipDbValidate = hisInitBoApiParam.isSkipDbValidate();
        boolean skipBusinessValidate = hisInitBoApiParam.isSkipBusinessValidate();
        return buildBoGroupDataAndValidate(dynamicObjects, boGroupFields, skipDbValidate, skipHisFieldValidate, skipBusinessValidate);
    }

    /**
     * 构建BO分组数据
     * @param dynamicObjects
     * @param boGroupFields
     * @param skipDbValidate
     * @param skipHisFieldValidate
     * @param skipBusinessValidate
     * @return
     */
    private HisInitValidateDataAndError buildBoGroupDataAndValidate(DynamicObject[] dynamicObjects, Set<String> boGroupFields,
                                                                    boolean skipDbValidate, boolean skipHisFieldValidate, boolean skipBusinessValidate) {
        // Shared by all steps: mapGroupDyData maps each group key to the versions of one BO, and
        // errorMessageListMap collects messages per record id in the order ids first failed, since
        // it is a linked map.
        Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<String>> errorMessageListMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The entity name comes from the first object and drives both the database lookup and the
        // base-data control check.
        IDataEntityType dataEntityType = dynamicObjects[0].getDataEntityType();
        String entityNumber = dataEntityType.getName();

        //公共校验，以及分组数据构建
        commonValidateAndBuildData(mapGroupDyData, errorMessageListMap, dynamicObjects, boGroupFields);

        //校验在数据库中是否重复
        if (!skipDbValidate) {
            // Runs after grouping because the database filter is built from the group keys rather
            // than from the raw records.
            validateUniqueInDb(errorMessageListMap, mapGroupDyData, boGroupFields, entityNumber);
        }

        // 历史字段校验 + 业务校验
        validateBusinessRule(errorMessageListMap, mapGroupDyData, entityNumber, dataEntityType, skipHisFieldValidate, skipBusinessValidate);

        HisInitValidateDataAndError hisInitValidateDataAndError = new HisInitValidateDataAndError();
        // The error map is attached only when non-empty, so an absent map means every check
        // passed; the grouped data is attached either way, including records that failed.
        if (!errorMessageListMap.isEmpty()) {
            hisInitValidateDataAndError.setErrorMessageListMap(errorMessageListMap);
        }
        hisInitValidateDataAndError.setData(mapGroupDyData);
        return hisInitValidateDataAndError;
    }

    /**
     * 公共校验、构建分组数据
     * @param mapGroupDyData
     * @param errorMessageListMap
     * @param dynamicObjects
     * @param boGroupFields
     */
    private void commonValidateAndBuildData(Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                            Map<Long, List<String>> errorMessageListMap, DynamicObject[] dynamicObjects, Set<String> boGroupFields) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Null array elements are skipped without any error message.
            if (dynamicObject != null) {
                int step = 0;
                Object[] fieldValues = new Object[boGroupFields.size()];
                Long id = dynamicObject.getLong("id");
                // A record without an id is left out of grouping entirely, since every later error
                // is keyed by id.
                if (!validateIdNull(id, errorMessageListMap)) {
                    continue;
                }
                for (String fieldName : boGroupFields) {
                    Object fieldValue = dynamicObject.get(fieldName);
                    // The result is not consulted: a record with an empty or multilingual group
                    // value is still placed in a group, and its error stays in the map under its
                    // id.
                    validateNullAndFieldType(id, fieldName, fieldValue, errorMessageListMap);
                    // Values are stored in the iteration order of boGroupFields; later steps walk
                    // the same set to read them back by position, so that order must stay the same
                    // between grouping and matching.
                    fieldValues[step] = fieldValue;
                    step ++;
                }
                BoInitGroupKey boInitGroupKey = new BoInitGroupKey(fieldValues);
                // Records whose group values yield equal keys share one list, which is the set of
                // versions of one BO that the history and business checks treat together.
                List<DynamicObject> groupList = mapGroupDyData.get(boInitGroupKey);
                if (groupList == null) {
                    groupList = Lists.newArrayListWithExpectedSize(10);
                    mapGroupDyData.put(boInitGroupKey, groupList);
                }
                groupList.add(dynamicObject);
            }
        }
    }

    /**
     * id校验
     * @param id
     * @param errorMessageListMap
     * @return
     */
    private boolean validateIdNull(Long id, Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        // Zero counts as missing as well as null. Messages for every such record land under the
        // same key (null or 0), so several id-less records share one message list.
        if (id == null || id == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitBoValidateService_5", "hrmp-hbp-business"));
            List<String> errorMessageList = errorMessageListMap.get(id);
            if (errorMessageList == null) {
                errorMessageList = Lists.newArrayListWithExpectedSize(10);
                errorMessageListMap.put(id, errorMessageList);
            }
            errorMessageList.add(errorMessage);
            validateResult = false;
        }
        return validateResult;

    }

    /**
     * 公共校验，非空校验，格式校验
     * @param id
     * @param fieldName
     * @param fieldValue
     * @param errorMessageListMap
     * @return
     */
    private boolean validateNullAndFieldType(Long id, String fieldName, Object fieldValue, Map<Long, List<String>> errorMessageListMap) {
        boolean validateResult = true;
        if (id == null || id == 0) {
            String errorMessage = String.format(ResManager.loadKDString("ID不能为空。", "HisInitBoValidateService_5", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        // Applied per group field, so a record with two empty group fields gets two messages.
        if (fieldValueIsNull(fieldValue)) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段“%s”的值不允许为空。", "HisInitBoValidateService_6", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        // A multilingual value is flagged even when it is not empty.
        if (fieldValue instanceof ILocaleString) {
            String errorMessage = String.format(ResManager.loadKDString("BO分组字段不支持多语言字段。", "HisInitBoValidateService_7", "hrmp-hbp-business", fieldName));
            buildErrorMessage(errorMessageListMap, id, errorMessage);
            validateResult = false;
        }
        return validateResult;
    }

    /**
     * 字段是否为空
     */
    private boolean fieldValueIsNull(Object fieldValue) {
        if (fieldValue == null) {
            return true;
        }
        // Only strings get the emptiness check; a numeric zero or any other non-null object counts
        // as a value.
        if (fieldValue instanceof String && StringUtils.isEmpty((String) fieldValue)) {
            return true;
        }
        return false;
    }

    /**
     * 校验在数据库中是否重复
     * @param errorMessageListMap
     * @param mapGroupDyData
     * @param boGroupFields
     */
    private void validateUniqueInDb(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey,
            List<DynamicObject>> mapGroupDyData, Set<String> boGroupFields, String entityNumber) {
        // The helper is bound to the same entity as the incoming records, so the lookup searches
        // that entity's stored data.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // One field allows a single exact IN filter; with several fields each field gets its own
        // IN filter, and exact value tuples are matched afterwards in memory.
        if (boGroupFields.size() == 1) {
            //单个字段，使用IN方式查询
            String filedName = boGroupFields.iterator().next();
            validateUniqueInDBSingle(boGroupFields, filedName, mapGroupDyData, serviceHelper, errorMessageListMap);
        } else {
            //多个字段，每个字段使用IN方式查询
            validateUniqueInDBMore(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap);
        }
    }

    //单个字段查询，使用IN方式
    private void validateUniqueInDBSingle(Set<String> boGroupFields, String filedName, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                          HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap) {
        Set<BoInitGroupKey> boInitGroupKeySet = mapGroupDyData.keySet();
        List<Object> valueList = Lists.newArrayListWithExpectedSize(10);
        for (BoInitGroupKey boInitGroupKey : boInitGroupKeySet) {
            Object[] objectFiledValues = boInitGroupKey.getFieldValues();
            // Keys hold one value per group field, so with a single field every key passes this
            // length check.
            if (objectFiledValues != null && objectFiledValues.length == 1) {
                Object objectFiledValue = objectFiledValues[0];
                valueList.add(objectFiledValue);
            }
        }
        QFilter qFilter = new QFilter(filedName, "in", valueList);
        // Rows whose data status is deleted or discarded are excluded, so a value held only by
        // such rows is not reported as existing.
        qFilter.and(new QFilter("datastatus", "not in", new String[]{EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.DISCARDED.getStatus()}));
        validateRepeatedInDB(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, new QFilter[]{qFilter}, filedName);
    }

    //多个字段查询，每个字段使用IN方式
    private void validateUniqueInDBMore(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                        HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap) {
        // Per-field IN filters can admit rows whose value combination never appears in the batch:
        // with groups (A,1) and (B,2), a stored row (A,2) satisfies field1 in [A,B] and field2 in
        // [1,2]. validateRepeatedInDB drops such rows through isEqual.
        List<QFilter> qFilters = buildQFilter(boGroupFields, mapGroupDyData);
        QFilter qFilter = new QFilter("datastatus", "not in", new String[]{EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.DISCARDED.getStatus()});
        qFilters.add(qFilter);
        // Only the group fields are selected, which is all isEqual needs to compare.
        String filedNames = String.join(",", boGroupFields);
        validateRepeatedInDB(boGroupFields, mapGroupDyData, serviceHelper, errorMessageListMap, qFilters.toArray(new QFilter[0]), filedNames);
    }

    private void validateRepeatedInDB(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                      HRBaseServiceHelper serviceHelper, Map<Long, List<String>> errorMessageListMap, QFilter[] qFilters, String filedNames) {
        // Every returned row is compared against every group, so cost grows with rows times
        // groups. When a row matches a group, every record in that group is flagged, not just one
        // version.
        DynamicObject[] dyFromDbs = serviceHelper.query(filedNames, qFilters);
        if (dyFromDbs == null || dyFromDbs.length == 0) {
            return;
        }

        // Collecting ids into a set first means a record matched by several database rows still
        // gets the "already exists" message only once.
        Set<Long> repeatIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyFromDb : dyFromDbs) {
            for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
                BoInitGroupKey boInitGroupKey = entry.getKey();
                Object[] objectFiledValues = boInitGroupKey.getFieldValues();
                if (objectFiledValues == null) {
                    continue;
                }
                // 判断数据库中是否存在相同数据
                boolean isEqual = isEqual(boGroupFields, dyFromDb, objectFiledValues);
                if (isEqual) {
                    List<DynamicObject> dynamicObjectList = entry.getValue();
                    repeatIdSet.addAll(dynamicObjectList.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));
                }
            }
        }

        if (CollectionUtils.isNotEmpty(repeatIdSet)) {
            for (Long id : repeatIdSet) {
                String errorMessage = String.format(ResManager.loadKDString("该数据已存在。", "HisInitBoValidateService_8", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

    /**
     * 数据库中的数据，与分组里面的数据，是否相等
     * @param boGroupFields
     * @param dyFromDb
     * @param objectFiledValues
     * @return
     */
    private boolean isEqual(Set<String> boGroupFields, DynamicObject dyFromDb, Object[] objectFiledValues) {
        // Compares by position: the value of the i-th field of boGroupFields in the database row
        // is checked against the i-th stored key value using HisInitCommonService's equalsValue,
        // and the first mismatch ends the comparison.
        int index = 0;
        for (String filedName : boGroupFields) {
            Object groupValue = objectFiledValues[index];
            Object valueFromDb = dyFromDb.get(filedName);
            if (!HisInitCommonService.getInstance().equalsValue(groupValue, valueFromDb)) {
                return false;
            }
            ++index;
        }
        return true;
    }

    /**
     * 历史字段校验 + 业务校验
     * @param errorMessageListMap
     * @param mapGroupDyData
     * @param entityNumber
     * @param dataEntityType
     */
    private void validateBusinessRule(Map<Long, List<String>> errorMessageListMap, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData, String entityNumber,
                                      IDataEntityType dataEntityType, boolean skipHisFieldValidate, boolean skipBusinessValidate) {
        // Looked up once per call rather than once per group, since it depends only on the entity;
        // it only gates the create-org and control-strategy consistency checks.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
            List<DynamicObject> dynamicObjectList = entry.getValue();
            if (CollectionUtils.isEmpty(dynamicObjectList)) {
                continue;
            }
            // The two checks run independently per group and both write to the shared error map;
            // skipping one has no effect on the other.
            if (!skipHisFieldValidate) {
                //历史字段校验
                validateHisField(errorMessageListMap, dynamicObjectList);
            }
            if (!skipBusinessValidate) {
                //业务字段校验
                validateBusinessField(errorMessageListMap, dynamicObjectList, dataEntityType, isBaseDataCtrl);
            }
        }
    }

    /**
     * 历史字段校验
     * @param errorMessageListMap
     * @param dynamicObjectList
     */
    private void validateHisField(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList) {
        //生效时间不得为空、生效时间不能重复、失效时间只能为空
        boolean needValidateMore = validateEffDataNullAndRepeat(errorMessageListMap, dynamicObjectList);
        //如果存在上面的错误，则直接跳出
        if (!needValidateMore) {
            // The earliest-date check needs every version to have a non-null, distinct start date,
            // so any earlier error in the group skips it.
            return;
        }

        //生效时间升序排序
        DynamicObject[] dynamicObjects = dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]);
        // toArray given an array of exactly the list's size fills and returns that same array, so
        // the sort acts on dynamicObjects, whose element 0 is then read as the earliest version.
        SortingDyEffDateWithNoTipsService.getInstance().quickSort(dynamicObjectList.toArray(dynamicObjects));
        //最早的生效开始时间不得晚于当前日期
        Date firstEffStartDate = dynamicObjects[0].getDate("bsed");
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        // Only the earliest version is compared and only its id gets the message. For example, a
        // BO whose first version starts tomorrow is flagged on that version, while later versions
        // dated in the future are not checked here.
        if (firstEffStartDate.getTime() > today.getTime()) {
            String errorMessage = String.format(ResManager.loadKDString("最早生效版本的生效日期不得晚于当前日期。", "HisInitBoValidateService_12", "hrmp-hbp-business"));
            Long id = dynamicObjects[0].getLong("id");
            buildErrorMessage(errorMessageListMap, id, errorMessage);
        }
    }

    /**
     * 校验业务字段
     * @param errorMessageListMap
     * @param dynamicObjectList
     * @param dataEntityType
     * @param isBaseDataCtrl
     */
    private void validateBusinessField(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList,
                                       IDataEntityType dataEntityType, boolean isBaseDataCtrl) {
        // Property presence is read from the entity type, so a field absent from the metadata
        // turns off its check for every record.
        boolean hasCreateOrg = dataEntityType.getProperties().containsKey("createorg");
        boolean hasCtrlStrategy = dataEntityType.getProperties().containsKey("ctrlstrategy");
        boolean hasStatus = dataEntityType.getProperties().containsKey("status");
        boolean hasEnable = dataEntityType.getProperties().containsKey("enable");
        Set<Long> createOrgSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        Set<String> strategySet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            // Create org and control strategy are gathered only when the entity is under base-data
            // control and has the field; the set sizes are judged after the loop.
            if (isBaseDataCtrl && hasCreateOrg) {
                DynamicObject createOrg = dynamicObject.getDynamicObject("createorg");
                // A version with no create org adds nothing, so one empty and one filled version
                // are not reported as inconsistent.
                if (createOrg != null) {
                    Long createOrgId = createOrg.getLong("id");
                    createOrgSet.add(createOrgId);
                }
            }

            if (isBaseDataCtrl && hasCtrlStrategy) {
                String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
                // A null strategy becomes an empty string, so null and "" count as the same value,
                // unlike a missing create org, which is skipped.
                if (ctrlStrategy == null) {
                    ctrlStrategy = "";
                }
                strategySet.add(ctrlStrategy);
            }

            if (hasStatus) {
                String status = dynamicObject.getString("status");
                // An empty status is accepted; any other value except "C" is flagged.
                if (StringUtils.isNotEmpty(status) && !"C".equals(status)) {
                    String errorMessage = String.format(ResManager.loadKDString("数据状态只能填写“已审核”。", "HisInitBoValidateService_13", "hrmp-hbp-business"));
                    buildErrorMessage(errorMessageListMap, id, errorMessage);
                }
            }

            if (hasEnable) {
                String enable = dynamicObject.getString("enable");
                // An empty value is accepted; otherwise only "1" or "0" pass.
                if (StringUtils.isNotEmpty(enable) && !"1".equals(enable) && !"0".equals(enable)) {
                    String errorMessage = String.format(ResManager.loadKDString("使用状态只能填写“可用”或“禁用”。", "HisInitBoValidateService_14", "hrmp-hbp-business"));
                    buildErrorMessage(errorMessageListMap, id, errorMessage);
                }
            }

        }

        //同一个BO所有版本的创建组织值必须相同
        if (createOrgSet.size() > 1) {
            // More than one distinct create-org id means the versions disagree: with versions in
            // orgs 100 and 200 the set has size 2, and every version in the group gets the
            // message, not just the odd one.
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“创建组织”字段值必须相同。", "HisInitBoValidateService_15", "hrmp-hbp-business"));
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }

        //同一个BO所有版本的控制策略值必须相同
        if (strategySet.size() > 1) {
            // Same rule for control strategy, where a null and an empty strategy count as one
            // value.
            String errorMessage = String.format(ResManager.loadKDString("同一BO所有版本的“控制策略”字段值必须相同。", "HisInitBoValidateService_16", "hrmp-hbp-business"));
            for (DynamicObject dynamicObject : dynamicObjectList) {
                Long id = dynamicObject.getLong("id");
                buildErrorMessage(errorMessageListMap, id, errorMessage);
            }
        }
    }

    /**
     * 检验生效日期为空、生效日期是否重复、失效日期是否填写
     * @param errorMessageListMap
     * @param dynamicObjectList
     * @return
     */
    private boolean validateEffDataNullAndRepeat(Map<Long, List<String>> errorMessageListMap, List<DynamicObject> dynamicObjectList) {
        // Start dates are tracked as epoch milliseconds, so two versions clash only when their
        // bsed values are exactly equal.
        Set<Long> effDateSet = Sets.newHashSetWithExpectedSize(16);
        boolean needValidateMore = true;
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            Date startDate = dynamicObject.getDate("bsed");
            if (startDate == null) {
                String errorMessage = String.format(ResManager.loadKDString("生效时间不允许为空。", "HisInitBoValidateService_9", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            } else {
                // The first version with a given date is kept and each later one is flagged: for
                // three versions with the same date, the second and third get the message.
                if (effDateSet.contains(startDate.getTime())) {
                    String errorMessage = String.format(ResManager.loadKDString("生效日期不允许重复。", "HisInitBoValidateService_10", "hrmp-hbp-business"));
                    buildErrorMessage(errorMessageListMap, id, errorMessage);
                    needValidateMore = false;
                } else {
                    effDateSet.add(startDate.getTime());
                }
            }

            // Checked for every record whatever its start date, so one record can get both a
            // start-date and an end-date message.
            Date endDate = dynamicObject.getDate("bsled");
            if (endDate != null) {
                String errorMessage = String.format(ResManager.loadKDString("不允许填写失效日期。", "HisInitBoValidateService_11", "hrmp-hbp-business"));
                buildErrorMessage(errorMessageListMap, id, errorMessage);
                needValidateMore = false;
            }
        }
        // False when any version in the group failed, which tells validateHisField to skip the
        // earliest-date check.
        return needValidateMore;
    }

    /**
     * 构建错误信息
     * @param errorMessageListMap
     * @param id
     * @param errorMessage
     */
    private void buildErrorMessage(Map<Long, List<String>> errorMessageListMap, Long id, String errorMessage) {
        // Creates the list on first use, so messages for one id build up in the order they are
        // found.
        List<String> errorMessageList = errorMessageListMap.get(id);
        if (errorMessageList == null) {
            errorMessageList = Lists.newArrayListWithExpectedSize(10);
            errorMessageListMap.put(id, errorMessageList);
        }
        errorMessageList.add(errorMessage);
    }

    /**
     * 构建Qfilter信息
     * @param boGroupFields
     * @param mapGroupDyData
     */
    private List<QFilter> buildQFilter(Set<String> boGroupFields, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData) {
        Set<BoInitGroupKey> keys = mapGroupDyData.keySet();
        Map<String, List<Object>> mapFiledNameAndValues = Maps.newHashMapWithExpectedSize(boGroupFields.size());
        for (BoInitGroupKey boInitGroupKey : keys) {
            Object[] fieldValues = boInitGroupKey.getFieldValues();
            // Keys whose length differs from the field count contribute no filter values.
            if (fieldValues != null && boGroupFields.size() == fieldValues.length) {
                int i = 0;
                for (String filedName : boGroupFields) {
                    List<Object> filedValueList = mapFiledNameAndValues.get(filedName);
                    if (filedValueList == null) {
                        // Sized for one entry per group; a value can repeat, since two groups may
                        // share one field's value while differing in another.
                        filedValueList = Lists.newArrayListWithCapacity(mapGroupDyData.size());
                        mapFiledNameAndValues.put(filedName, filedValueList);
                    }
                    filedValueList.add(fieldValues[i]);
                    i++;
                }
            }
        }
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(boGroupFields.size());
        // 构建过滤Filter
        for (Map.Entry<String, List<Object>> entry : mapFiledNameAndValues.entrySet()) {
            // One IN filter per field; the caller appends the data-status filter and passes all of
            // them to the query.
            QFilter qFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            qFilterList.add(qFilter);
        }
        return qFilterList;
    }
}
