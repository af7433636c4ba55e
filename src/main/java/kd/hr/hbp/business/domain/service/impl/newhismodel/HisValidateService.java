/*
 * Validates historical-version rows before they are saved as temporary or effective versions, and
 * rejects duplicate entry boids on save. Both version paths send each row through commonValidate,
 * which truncates the start and end dates, writes them back onto the row and rejects bad ranges.
 * The temporary path also assigns ids, boids, the current flag and the temp status. It then groups
 * the ranges by existing boid so that HisEffDateCommonService can check them for overlaps.
 * saveValidate walks the entry collections recursively. Every failure surfaces as a KDBizException
 * with a localized message.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.newhismodel.IHisValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisPersonalDataType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新旧动态实体统一处理 - 数据校验服务实现
 */
public class HisValidateService implements IHisValidateService {
    private static final Log LOGGER = LogFactory.getLog(HisValidateService.class);
    /**
     * Created lazily and shared; volatile makes sure the double-checked locking in getInstance
     * publishes a fully constructed object to other threads.
     */
    private static volatile HisValidateService hisValidateService = null;

    public static HisValidateService getInstance(){
        if(null == hisValidateService){
            synchronized(HisValidateService.class){
                if(null == hisValidateService){
                    // The second null check inside the lock stops two threads that both saw null
                    // from each creating an instance.
                    hisValidateService = new HisValidateService();
                }
            }
        }
        return hisValidateService;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper) {
        // 1. 数据非空校验
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        // Null and empty arrays are rejected up front, so genLongIds and the loop below never run
        // on zero rows.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不允许为空。", "HisValidateService_1", "hrmp-hbp-business", new Object[0]));
        }
        String entityNumber = hisVersionParamBo.getEntityNumber();

        // 按boid分组的版本生效区间
        // Maps each existing boid to the date ranges of the incoming rows that add versions to it;
        // only such rows enter, and the map feeds the overlap check at the end.
        Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData = new HashMap<>(dynamicObjects.length);

        // 3. 为新增数据预生成ID
        long[] ids = ORM.create().genLongIds(entityNumber, dynamicObjects.length);
        // 4. 校验业务数据并计算生效日期
        int index = 0;
        List<Long> originalIdList = new ArrayList<>(dynamicObjects.length);
        // Caches the repository lookup per boid, so rows sharing a boid query existence only once
        // per call.
        Map<Long, Boolean> mapBoIdExits = new HashMap<>(4);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            // fromValidator is false, so commonValidate never returns null here and also writes
            // the normalized bsed and bsled back onto the row.
            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
            EffStartEndDateBo effStartEndDateBo = hisValidateRespBo.getEffStartEndDateBo();
            // 参数二处里(对于新增的数据做处理)
            Long boId = dynamicObject.getLong("boid");
            Long id = dynamicObject.getLong("id");
            // Kept before id may be replaced, so new rows are recorded with 0 rather than their
            // generated id in the grouped ranges and in originalIdList.
            Long originalId = id;
            // A zero id marks a new row, which takes the next reserved id; one id was reserved per
            // row, so index cannot run past the array, and ids reserved for rows that already had
            // one stay unused.
            if (id == 0) {
                // 新增
                id = ids[index];
                index++;
                dynamicObject.set("id", id);
            }
            // 获取老boid是否在数据库存在
            if (boId != 0 && boId.longValue() != id.longValue()) {

                Boolean exitsOldBoIdVersion = mapBoIdExits.get(boId);
                if (exitsOldBoIdVersion == null) {
                    exitsOldBoIdVersion = HisCommonEntityRepository.exitsOldCurrentData(serviceHelper, boId);
                    mapBoIdExits.put(boId, exitsOldBoIdVersion);
                }
                // The boid must already have data according to exitsOldCurrentData; otherwise the
                // whole batch fails at the first such row.
                if (!exitsOldBoIdVersion) {
                    throw new KDBizException(ResManager.loadKDString("未查询到要撤销的数据。",
                            "HisValidateService_2", "hrmp-hbp-business", new Object[0]));
                }
                List<EffStartEndDateBo> effStartEndDateBoList = mapBoIdGroupData.get(boId);

                if (effStartEndDateBoList == null) {
                    effStartEndDateBoList = new ArrayList<>(8);
                }
                effStartEndDateBo.setId(originalId);
                originalIdList.add(originalId);
                effStartEndDateBoList.add(effStartEndDateBo);
                mapBoIdGroupData.put(boId, effStartEndDateBoList);

            } else {
                // A row with boid 0, or with boid equal to its id, is a first version: its boid
                // becomes its own id and it is flagged as the current version.
                dynamicObject.set("boid", id);
                dynamicObject.set("iscurrentversion", "1");
            }

            // 5. 设置数据状态为临时
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());

        }
        // Date checks run only on request and only cover grouped rows; first versions never enter
        // mapBoIdGroupData.
        if (hisVersionParamBo.isNeedValidateDate()) {
            // Each response returned carries a message and a pair of row indexes.
            List<HisValidateRespBo> hisValidateRespBoList = HisEffDateCommonService.getInstance().validateTempVersionDateSection(serviceHelper, mapBoIdGroupData, true,originalIdList);
            if (hisValidateRespBoList != null && hisValidateRespBoList.size() > 0) {
                Set<Integer> rowIndexSet = new HashSet<>(8);
                String msg = null;
                // Only the first response's message is kept, while the indexes from both sides of
                // every pair are collected.
                for (HisValidateRespBo hisValidateRespBo : hisValidateRespBoList) {
                    if (msg == null) {
                        msg = hisValidateRespBo.getMsg();
                    }
                    rowIndexSet.add(hisValidateRespBo.getRowPair().getKey());
                    rowIndexSet.add(hisValidateRespBo.getRowPair().getValue());

                }
                // Throws as soon as any collected index is zero or greater, so responses whose
                // indexes are all negative do not stop the save.
                for (Integer rowIndex : rowIndexSet) {
                    if (rowIndex >= 0) {
                        throw new KDBizException(msg);
                    }
                }
            }
        }


    }

    @Override
    public void validateEffVersion(HisVersionParamBo hisVersionParamBo) {
        // 1. 数据非空校验
        DynamicObject[] dynamicObjects = hisVersionParamBo.getHisDyns();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不允许为空。", "HisValidateService_1", "hrmp-hbp-business", new Object[0]));
        }

        // 2. 个性化设置，不允许设置待生效数据
        if (EnumHisPersonalDataType.PERSONAL_DATA_SAVE.getType().equals(hisVersionParamBo.getPersonalDataType())) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(dynamicObject.getDate("bsed"), dynamicObject.getDate("bsled"));
                if (EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
                    throw new KDBizException(ResManager.loadKDString("待生效数据不允许个性化设置。",
                            "HisValidateService_3", "hrmp-hbp-business", new Object[0]));
                }
            }
        }

        // 3. 校验业务数据
        for (DynamicObject dynamicObject : dynamicObjects) {

            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");

            HisValidateRespBo hisValidateRespBo = commonValidate(dynamicObject, effStartDate, effEndDate, false);
            if (hisValidateRespBo.isError()) {
                throw new KDBizException(hisValidateRespBo.getMsg());
            }
        }
    }

    /**
     * Checks one row's dates and returns them normalized in an EffStartEndDateBo. With
     * fromValidator true, a missing start date returns null instead of an error and the row's
     * fields are left untouched, so such callers must handle null.
     */
    @ExcludeFromJacocoGeneratedReport
    public HisValidateRespBo commonValidate(DynamicObject dynamicObject, Date effStartDate, Date effEndDate, boolean fromValidator) {
        HisValidateRespBo hisValidateRespBo = new HisValidateRespBo();
        // 生效日期不允许为空
        if (effStartDate == null) {
            if (!fromValidator) {

                hisValidateRespBo.setError(true);
                hisValidateRespBo.setMsg(ResManager.loadKDString("业务数据生效时间不允许为空。",
                        "HisValidateService_4", "hrmp-hbp-business", new Object[0]));
                return hisValidateRespBo;
            } else {
                return null;
            }
        }
        // 生效日期校验
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        // A start later than the getDate2999 cutoff is rejected before any truncation, and the
        // message is formatted with the cutoff in the user's date pattern.
        if (effStartDate.getTime() > date2999.getTime()) {
            hisValidateRespBo.setError(true);
            String userPatternDate = HRDateTimeUtils.getUserSettingFormat().format(date2999);
            hisValidateRespBo.setMsg(String.format(ResManager.loadKDString("生效日期不得晚于2999-12-31。",
                    "HisValidateService_5", "hrmp-hbp-business", new Object[0]), userPatternDate));
            return hisValidateRespBo;
        }
        // An open end date is filled with the same cutoff, so every returned range is closed; a
        // given end date goes through splitYYYY_MM_DD like the start.
        if (effEndDate == null) {
            effEndDate = date2999;
        } else {
            effEndDate = HRDateTimeUtils.splitYYYY_MM_DD(effEndDate);
        }
        effStartDate = HRDateTimeUtils.splitYYYY_MM_DD(effStartDate);

        // Written back before the start/end comparison, so a row that then fails still keeps its
        // adjusted dates.
        if (!fromValidator) {
            // 重置设置生效时间，以格式化后时间为保存标准
            dynamicObject.set("bsed", effStartDate);
            dynamicObject.set("bsled", effEndDate);
        }

        // Only a strictly later start fails; a start equal to the end after adjustment passes.
        if (effEndDate != null && effStartDate.getTime() > effEndDate.getTime()) {
            hisValidateRespBo.setError(true);

            hisValidateRespBo.setMsg(ResManager.loadKDString("生效日期不得晚于失效日期。",
                    "HisValidateService_6", "hrmp-hbp-business", new Object[0]));

            // Entity name, number and id are gathered only for the log; number and id stay empty
            // text when the entity type lacks those properties.
            String entityNumber = dynamicObject.getDynamicObjectType().getName();
            String id = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("id")) {
                id = String.valueOf(dynamicObject.getLong("id"));
            }

            String number = "";
            if (dynamicObject.getDynamicObjectType().getProperties().containsKey("number")) {
                number = dynamicObject.getString("number");
            }

            LOGGER.error(String.format(Locale.ROOT, ResManager.loadKDString("生效日期不得晚于失效日期：实体编码： %1$s，编码： %2$s，ID: %3$s。",
                    "HisValidateService_8", "hrmp-hbp-business", new Object[0]),
                    entityNumber, number, id));

            return hisValidateRespBo;
        }

        hisValidateRespBo.setError(false);
        EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
        // The index is always 0 here; the temp-version path ties the range to its row by setting
        // the id afterwards.
        effStartEndDateBo.setDataEntityIndex(0);
        effStartEndDateBo.setEffectStartDate(effStartDate);
        effStartEndDateBo.setEffectEndDate(effEndDate);
        hisValidateRespBo.setEffStartEndDateBo(effStartEndDateBo);
        return hisValidateRespBo;
    }

    @Override
    public void saveValidate(DynamicObject[] dys) {
        // Null or empty input returns without error, and only the entry-level boid check runs.
        if (null == dys || dys.length < 1) {
            return;
        }
        // 单据体校验
        entryValidate(dys);
    }

    private void entryValidate(DynamicObject[] dys) {
        for (DynamicObject dy : dys) {
            entryBoidValidate(dy);
        }
    }

    /**
     * 校验单据体中的“entryboid”字段，确保不允许复制
     */
    @ExcludeFromJacocoGeneratedReport
    private void entryBoidValidate(DynamicObject dy) {
        // Only non-link entry collections whose item type has an alias are checked; nested
        // collections are reached by recursing into each row.
        List<ICollectionProperty> collectionProperties = dy.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty property : collectionProperties) {
            if (HRStringUtils.isEmpty(property.getItemType().getAlias())) {
                continue;
            }
            if (property.getItemType() instanceof EntryType && !(property.getItemType() instanceof LinkEntryType)) {
                DynamicObjectCollection entry = (DynamicObjectCollection) property.getValueFast(dy);
                if (entry == null || entry.size() < 1) {
                    continue;
                }
                HRHisEntryObjectUtils.validateEntry(entry);
                String entryBoid = HRHisEntryObjectUtils.getEntryBoIdFiledName(entry);
                // Zero entry boids are ignored, so any number of blank rows pass; two rows both
                // carrying 7 give a list size of 2 against a distinct count of 1 and fail.
                List<Long> entryBoIds = entry.stream().filter(e -> e.getLong(entryBoid) != 0)
                        .map(e -> e.getLong(entryBoid)).collect(Collectors.toList());
                if (entryBoIds.size() != entryBoIds.stream().distinct().count()) {
                    throw new KDBizException(
                            ResManager.loadKDString("单据体中的“entryboid”字段不允许复制，请清空该字段值。",
                                    "HisValidateService_7", "hrmp-hbp-business", new Object[0]));
                }
                // Applies the same check to collections nested inside each entry row.
                for (DynamicObject rowData : entry) {
                    entryBoidValidate(rowData);
                }
            }
        }

    }
}
