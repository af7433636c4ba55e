/*
 * Confirms history versions that initVersionSave grafted onto existing business objects. The rows
 * are grouped and matched to their current rows as in validation; a group is confirmed only when
 * it has no error and every row of it is stored as a version of that business object. For each
 * confirmed business object, every live version (to be effective, effecting or invalided) gets its
 * final data status from its dates, the confirmed rows get initstatus "2" (completed), and the
 * current row is rewritten from the effecting version (sourcevid) with the earliest start date as
 * firstbsed. Everything is saved in one call.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 基础历史化模型-存量升级确认
 */
public class HisInitVersionConfirmService {

    /** 初始化状态-已完成 */
    private static final String INIT_STATUS_COMPLETED = "2";

    /**
     * Shared instance, created lazily by getInstance; volatile so that a thread which sees a
     * non-null value also sees the finished construction.
     */
    private static volatile HisInitVersionConfirmService service = null;

    private HisInitVersionConfirmService() {
    }

    /**
     * Double-checked locking: the unlocked null test keeps later calls lock-free, and the second
     * test inside the lock stops two racing threads from both creating an instance.
     */
    public static HisInitVersionConfirmService getInstance() {
        if (service == null) {
            synchronized (HisInitVersionConfirmService.class) {
                if (service == null) {
                    service = new HisInitVersionConfirmService();
                }
            }
        }
        return service;
    }

    /**
     * Rows are only grouped and matched to their current rows, with the date and business checks
     * skipped, because confirm runs on rows that were validated when they were saved.
     */
    public HisInitVersionValidateDataAndError initVersionConfirm(HisInitVersionApiParam hisInitVersionApiParam) {
        HisInitVersionValidateDataAndError result = HisInitVersionValidateService.getInstance().groupByCurrentVersion(hisInitVersionApiParam);
        // A failed base validation is returned as it is, before any query or save.
        if (result.getBaseValidateResult() != null) {
            return result;
        }
        // A fresh map is used when grouping found no errors, so that unsaved-group messages can
        // still be added; if it stays empty it is turned back into null at the end.
        Map<Long, List<String>> errorMessageListMap = result.getErrorMessageListMap() == null
                ? Maps.newLinkedHashMapWithExpectedSize(16) : result.getErrorMessageListMap();
        Map<BoInitGroupKey, DynamicObject> mapCurrentVersion = result.getMapCurrentVersion();
        DynamicObject[] dynamicObjects = hisInitVersionApiParam.getDynamicObjects();
        // The entity and its service helper come from the first row, so the rows are expected to
        // share one entity type.
        String entityNumber = dynamicObjects[0].getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        // 已保存的版本
        Set<Long> idSet = Arrays.stream(dynamicObjects).filter(Objects::nonNull).map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Only stored non-current rows among the requested ids are returned, so an id that was
        // never saved has no entry. Example: row 5 is unsaved, so mapIdBoId.get(5) is null,
        // boId.equals(null) is false, and its whole group is rejected.
        Map<Long, Long> mapIdBoId = Arrays.stream(serviceHelper.query("boid", new QFilter[]{new QFilter("id", "in", idSet),
                new QFilter("iscurrentversion", "=", "0")})).collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getLong("boid")));

        // 有错误的分组不确认
        Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData = HisInitVersionSaveService.getInstance()
                .rebuildDataAndErrorMsg(errorMessageListMap, result.getData());
        Map<BoInitGroupKey, List<DynamicObject>> confirmBoGroupData = Maps.newLinkedHashMapWithExpectedSize(16);
        for (Map.Entry<BoInitGroupKey, List<DynamicObject>> entry : correctBoGroupData.entrySet()) {
            // A group with no single current row already got its error while matching, so it is
            // skipped here without a second message.
            DynamicObject dyCurrent = mapCurrentVersion.get(entry.getKey());
            if (dyCurrent == null) {
                continue;
            }
            Long boId = dyCurrent.getLong("boid");
            if (entry.getValue().stream().allMatch(row -> boId.equals(mapIdBoId.get(row.getLong("id"))))) {
                confirmBoGroupData.put(entry.getKey(), entry.getValue());
                continue;
            }
            // The message goes on every row of the group, including rows that were saved, because
            // the group is confirmed whole or not at all.
            String errorMessage = ResManager.loadKDString("该版本数据尚未保存，不允许确认。", "HisInitVersionConfirmService_1", "hrmp-hbp-business");
            for (DynamicObject row : entry.getValue()) {
                errorMessageListMap.computeIfAbsent(row.getLong("id"), key -> Lists.newArrayListWithExpectedSize(1)).add(errorMessage);
            }
        }

        if (!confirmBoGroupData.isEmpty()) {
            // Whether initstatus can be written is decided once, from the first row's entity type,
            // and used for every group.
            boolean hasInitStatusFiled = HisCommonService.getInstance().hasInitStatusFiled(dynamicObjects[0].getDataEntityType(), entityNumber);
            List<DynamicObject> saveData = Lists.newArrayListWithExpectedSize(16);
            // Each confirmed group adds all live versions of its business object plus the
            // rewritten current row, and the single save below writes them together.
            for (BoInitGroupKey boInitGroupKey : confirmBoGroupData.keySet()) {
                saveData.addAll(confirmVersions(serviceHelper, mapCurrentVersion.get(boInitGroupKey), idSet, hasInitStatusFiled));
            }
            serviceHelper.save(saveData.toArray(new DynamicObject[0]));
        }
        // correctBoGroupData is replaced by the confirmed groups only, so a caller can tell
        // confirmed groups from rejected ones.
        result.setCorrectBoGroupData(confirmBoGroupData);
        result.setErrorMessageListMap(MapUtils.isEmpty(errorMessageListMap) ? null : errorMessageListMap);
        return result;
    }

    /**
     * 重算一个BO全部有效版本的数据状态，确认导入版本的初始化状态，并从生效中的版本回写当前版本
     */
    private List<DynamicObject> confirmVersions(HRBaseServiceHelper serviceHelper, DynamicObject dyCurrent, Set<Long> confirmIdSet,
                                                boolean hasInitStatusFiled) {
        // Full objects of every live version of the business object are loaded, not only the
        // confirmed ones, so older stored versions also get their status recalculated.
        DynamicObject[] versions = serviceHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("boid", "=", dyCurrent.getLong("boid")), new QFilter("iscurrentversion", "=", "0"),
                new QFilter("datastatus", "in", new String[]{EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()})});
        DynamicObject effDynamicObject = null;
        Date firstEffDate = null;
        for (DynamicObject version : versions) {
            Date startDate = version.getDate("bsed");
            // The status comes only from the version's own start and end dates, whatever status it
            // had before.
            String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(startDate, version.getDate("bsled"));
            version.set("datastatus", dataStatus);
            // Only rows named in this request are marked completed; other stored versions keep
            // their initstatus.
            if (hasInitStatusFiled && confirmIdSet.contains(version.getLong("id"))) {
                version.set("initstatus", INIT_STATUS_COMPLETED);
            }
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(version);
            // If more than one version comes out as effecting, the last one in load order is the
            // one written back.
            if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(dataStatus)) {
                effDynamicObject = version;
            }
            // firstbsed is the minimum start date over all loaded versions. Example: if versions
            // start on day A and on an earlier day B, in either order, the result is B.
            if (firstEffDate == null || startDate.before(firstEffDate)) {
                firstEffDate = startDate;
            }
        }
        // With no effecting version (all future or all ended), the current row keeps its business
        // values and only firstbsed and the modify info change.
        if (effDynamicObject != null) {
            // Fields listed by getBaseIgnoreKeys are not copied, so the current row keeps those
            // values while taking the effecting version's others.
            HRDynamicObjectUtils.copy(effDynamicObject, dyCurrent, HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys(), true);
            dyCurrent.set("sourcevid", effDynamicObject.getLong("id"));
        }
        if (firstEffDate != null) {
            dyCurrent.set("firstbsed", firstEffDate);
        }
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(dyCurrent);
        // The versions come first and the current row last in the list that is saved.
        List<DynamicObject> saveData = Lists.newArrayList(versions);
        saveData.add(dyCurrent);
        return saveData;
    }
}
