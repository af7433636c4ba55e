/*
 * Validates history versions to graft onto business objects that already exist (stock upgrade) and
 * groups them by the BO group fields. The common checks, the grouping and the business-field checks
 * are those of HisInitBoValidateService, run without its "already exists" and history-field checks.
 * Each group must then match exactly one stored current row by its group values; that row goes into
 * mapCurrentVersion (set, possibly empty, whenever the base validation passes). Last come the
 * history-field checks of a grafted version, which carries its own dates: a start date, no end
 * before the start (an empty end is open), and no overlap with the group's other rows or with the
 * versions already stored for the business object.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 基础历史化模型-存量升级校验
 */
public class HisInitVersionValidateService {

    /**
     * Shared instance, created lazily by getInstance; volatile so that the double-checked read
     * sees a fully built object.
     */
    private static volatile HisInitVersionValidateService service = null;

    private HisInitVersionValidateService() {
    }

    /**
     * Double-checked locking: only the first calls take the lock, and the inner null test keeps a
     * single instance when threads race.
     */
    public static HisInitVersionValidateService getInstance() {
        if (service == null) {
            synchronized (HisInitVersionValidateService.class) {
                if (service == null) {
                    service = new HisInitVersionValidateService();
                }
            }
        }
        return service;
    }

    /**
     * 存量版本校验：分组、匹配当前版本、历史字段与业务字段校验
     */
    public HisInitVersionValidateDataAndError initVersionValidate(HisInitVersionApiParam hisInitVersionApiParam) {
        // With a null param both flags are false and validate passes a null HisInitBoApiParam to
        // initBoValidate; the later steps read the param's rows, so they run only when that base
        // check reports nothing.
        boolean skipHisFieldValidate = hisInitVersionApiParam != null && hisInitVersionApiParam.isSkipHisFieldValidate();
        boolean skipBusinessValidate = hisInitVersionApiParam != null && hisInitVersionApiParam.isSkipBusinessValidate();
        return validate(hisInitVersionApiParam, skipHisFieldValidate, skipBusinessValidate);
    }

    /**
     * Only groups the rows and matches their current rows, for steps whose rows were validated
     * before (confirm).
     */
    HisInitVersionValidateDataAndError groupByCurrentVersion(HisInitVersionApiParam hisInitVersionApiParam) {
        // Both skips are forced on, so only grouping and current-row matching happen; any business
        // or date errors from earlier validation are not reproduced.
        return validate(hisInitVersionApiParam, true, true);
    }

    private HisInitVersionValidateDataAndError validate(HisInitVersionApiParam hisInitVersionApiParam,
                                                        boolean skipHisFieldValidate, boolean skipBusinessValidate) {
        HisInitBoApiParam hisInitBoApiParam = null;
        if (hisInitVersionApiParam != null) {
            hisInitBoApiParam = new HisInitBoApiParam();
            hisInitBoApiParam.setBoGroupFields(hisInitVersionApiParam.getBoGroupFields());
            hisInitBoApiParam.setDynamicObjects(hisInitVersionApiParam.getDynamicObjects());
            // The "already exists" database check is turned off because these rows are meant to
            // attach to business objects that exist. The BO history-field checks are turned off
            // because grafted versions carry their own dates, which are checked later in
            // validateHisField.
            hisInitBoApiParam.setSkipDbValidate(true);
            hisInitBoApiParam.setSkipHisFieldValidate(true);
            hisInitBoApiParam.setSkipBusinessValidate(skipBusinessValidate);
        }
        HisInitValidateDataAndError boResult = HisInitBoValidateService.getInstance().initBoValidate(hisInitBoApiParam);
        HisInitVersionValidateDataAndError result = new HisInitVersionValidateDataAndError();
        // The base result is always copied; when it is set, the returned result has no data and no
        // mapCurrentVersion.
        result.setBaseValidateResult(boResult.getBaseValidateResult());
        if (boResult.getBaseValidateResult() != null) {
            return result;
        }
        // A new map is used when the BO validation reported no errors, so that matching and date
        // errors have somewhere to go.
        Map<Long, List<String>> errorMessageListMap = boResult.getErrorMessageListMap() == null
                ? Maps.newLinkedHashMapWithExpectedSize(16) : boResult.getErrorMessageListMap();
        Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData = boResult.getData();
        String entityNumber = hisInitVersionApiParam.getDynamicObjects()[0].getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        // Matching runs even when both skips are set, because confirm needs mapCurrentVersion.
        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = matchCurrentVersion(serviceHelper,
                hisInitVersionApiParam.getBoGroupFields(), mapGroupDyData, errorMessageListMap);
        // Date checks run only for groups that matched a current row, since they compare against
        // that business object's stored versions.
        if (!skipHisFieldValidate) {
            validateHisField(serviceHelper, mapGroupDyData, mapCurrentVersion, errorMessageListMap);
        }

        result.setData(mapGroupDyData);
        result.setMapCurrentVersion(mapCurrentVersion);
        // The error map is set only when it has entries, so a clean run leaves that field unset.
        if (!errorMessageListMap.isEmpty()) {
            result.setErrorMessageListMap(errorMessageListMap);
        }
        return result;
    }

    /**
     * 每个分组须匹配到唯一一条当前版本（已删除、已废弃的除外）
     */
    private Map<BoInitGroupKey, DynamicObject> matchCurrentVersion(HRBaseServiceHelper serviceHelper, Set<String> boGroupFields,
                                                                   Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                                                   Map<Long, List<String>> errorMessageListMap) {
        // One IN filter per group field (values by position, as BoInitGroupKey holds them); exact
        // value tuples are matched in memory afterwards.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(boGroupFields.size() + 2);
        // index walks boGroupFields in its iteration order and must line up with the positions of
        // BoInitGroupKey's values. Example: fields (a, b) with groups (1, x) and (2, y) give "a in
        // [1, 2]" and "b in [x, y]", which also loads a (1, y) row that isEqual later drops.
        int index = 0;
        for (String fieldName : boGroupFields) {
            List<Object> values = Lists.newArrayListWithExpectedSize(mapGroupDyData.size());
            for (BoInitGroupKey boInitGroupKey : mapGroupDyData.keySet()) {
                values.add(boInitGroupKey.getFieldValues()[index]);
            }
            qFilters.add(new QFilter(fieldName, "in", values));
            index++;
        }
        // Only current rows are candidates, and deleted or discarded ones are left out, so these
        // can never be grafted onto.
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "not in", new String[]{EnumHisDataVersionStatus.DELETED.getStatus(),
                EnumHisDataVersionStatus.DISCARDED.getStatus()}));
        DynamicObject[] currentVersions = serviceHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));

        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = Maps.newLinkedHashMapWithExpectedSize(mapGroupDyData.size());
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : mapGroupDyData.entrySet()) {
            // Every group scans all loaded current rows, so the cost grows as the number of groups
            // times the number of rows loaded.
            List<DynamicObject> matches = Arrays.stream(currentVersions)
                    .filter(current -> isEqual(boGroupFields, current, entry.getKey().getFieldValues()))
                    .collect(Collectors.toList());
            if (matches.size() == 1) {
                mapCurrentVersion.put(entry.getKey(), matches.get(0));
                continue;
            }
            // No match gives the "not found" message and two or more matches give the "multiple"
            // message; either way every row of the group gets it and the group has no entry in
            // mapCurrentVersion.
            String errorMessage = matches.isEmpty()
                    ? ResManager.loadKDString("未找到该数据的当前版本，不允许导入历史版本。", "HisInitVersionValidateService_1", "hrmp-hbp-business")
                    : ResManager.loadKDString("该数据匹配到多个当前版本，不允许导入历史版本。", "HisInitVersionValidateService_2", "hrmp-hbp-business");
            for (DynamicObject dynamicObject : entry.getValue()) {
                buildErrorMessage(errorMessageListMap, dynamicObject.getLong("id"), errorMessage);
            }
        }
        return mapCurrentVersion;
    }

    /**
     * Values are compared by position in the same field order used to build the key,
     * case-sensitive and for the current language only.
     */
    private boolean isEqual(Set<String> boGroupFields, DynamicObject current, Object[] fieldValues) {
        int index = 0;
        for (String fieldName : boGroupFields) {
            if (!HisInitCommonService.getInstance().equalsValue(fieldValues[index], current.get(fieldName))) {
                return false;
            }
            index++;
        }
        return true;
    }

    /**
     * 历史字段校验：生效日期必填、生效日期不得晚于失效日期、与分组内其他版本及已有版本的日期范围不重叠
     */
    private void validateHisField(HRBaseServiceHelper serviceHelper, Map<BoInitGroupKey, List<DynamicObject>> mapGroupDyData,
                                  Map<BoInitGroupKey, DynamicObject> mapCurrentVersion, Map<Long, List<String>> errorMessageListMap) {
        // No group matched a current row, so there is no business object to check against and the
        // stored-version query is skipped.
        if (mapCurrentVersion.isEmpty()) {
            return;
        }
        Set<Long> boIdSet = mapCurrentVersion.values().stream().map(current -> current.getLong("boid")).collect(Collectors.toSet());
        // Only boid and the two dates are read from the stored non-current versions; every status
        // except deleted and discarded counts toward the overlap check.
        DynamicObject[] storedVersions = serviceHelper.query("boid,bsed,bsled", new QFilter[]{
                new QFilter("boid", "in", boIdSet), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "not in", new String[]{EnumHisDataVersionStatus.DELETED.getStatus(),
                        EnumHisDataVersionStatus.DISCARDED.getStatus()})});
        Map<Long, List<DynamicObject>> mapBoIdStored = Arrays.stream(storedVersions)
                .collect(Collectors.groupingBy(stored -> stored.getLong("boid")));

        for (Map.Entry<BoInitGroupKey, DynamicObject> entry : mapCurrentVersion.entrySet()) {
            List<DynamicObject> rows = mapGroupDyData.get(entry.getKey());
            // A business object with no stored versions gets an empty list, so its rows are
            // checked only against each other.
            List<DynamicObject> stored = mapBoIdStored.getOrDefault(entry.getValue().getLong("boid"), Collections.emptyList());
            for (DynamicObject row : rows) {
                Long id = row.getLong("id");
                Date startDate = row.getDate("bsed");
                // The checks are chained, so each row gets at most one date message: the first one
                // it fails, in the order missing start, start after end, in-group overlap, stored
                // overlap.
                if (startDate == null) {
                    buildErrorMessage(errorMessageListMap, id, ResManager.loadKDString("生效时间不允许为空。",
                            "HisInitVersionValidateService_3", "hrmp-hbp-business"));
                } else if (startDate.after(endDate(row))) {
                    buildErrorMessage(errorMessageListMap, id, ResManager.loadKDString("生效日期不得晚于失效日期。",
                            "HisInitVersionValidateService_4", "hrmp-hbp-business"));
                } else if (rows.stream().anyMatch(other -> other != row && overlaps(row, other))) {
                    buildErrorMessage(errorMessageListMap, id, ResManager.loadKDString("与本分组内其他版本的生效日期范围重叠。",
                            "HisInitVersionValidateService_5", "hrmp-hbp-business"));
                } else if (stored.stream().anyMatch(other -> overlaps(row, other))) {
                    buildErrorMessage(errorMessageListMap, id, ResManager.loadKDString("与已有版本的生效日期范围重叠。",
                            "HisInitVersionValidateService_6", "hrmp-hbp-business"));
                }
            }
        }
    }

    /**
     * Both rows' ranges include their start and end days; a row without a start date overlaps
     * nothing (it has its own message).
     */
    private boolean overlaps(DynamicObject row, DynamicObject other) {
        // Ranges are closed at both ends. Example: a row from day 1 to day 10 and another starting
        // on day 10 share day 10, so they overlap; if the other starts on day 11, they do not.
        Date otherStart = other.getDate("bsed");
        return otherStart != null && !row.getDate("bsed").after(endDate(other)) && !otherStart.after(endDate(row));
    }

    /**
     * A null end is replaced by getDate2999(null), so open-ended rows are compared with that date
     * as their end.
     */
    private Date endDate(DynamicObject row) {
        Date endDate = row.getDate("bsled");
        return endDate == null ? HisEffDateCommonService.getInstance().getDate2999(null) : endDate;
    }

    /**
     * Messages are appended, so a row can carry messages from the business checks and from one of
     * the checks in this class together.
     */
    private void buildErrorMessage(Map<Long, List<String>> errorMessageListMap, Long id, String errorMessage) {
        errorMessageListMap.computeIfAbsent(id, key -> Lists.newArrayListWithExpectedSize(10)).add(errorMessage);
    }
}
