/*
 * Revises existing versions of a history-model entity: the fields a submitted row changed are
 * written into the stored version, while its dates, status and version markers stay as they are. A
 * row whose version does not exist, or is deleted or discarded, is reported as a fail row. A revised
 * version the current row was written from (or that is in effect) is copied to the current row. Each
 * revision leaves a record (hbp_hisreviserecord) naming the changed fields with their old and new
 * values, which getReviseRecord reads back.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseFailDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisVersionReviseService {

    private static final Log LOGGER = LogFactory.getLog(HisVersionReviseService.class);

    private static final String PROJECT = "hrmp-hbp-business";

    /**
     * Entity holding one record per revised version; revise writes these records and
     * getReviseRecord reads them.
     */
    private static final String REVISE_RECORD_ENTITY = "hbp_hisreviserecord";

    /**
     * 修订不改动的字段：日期、状态和版本标识
     */
    private static final Set<String> NOT_REVISED_KEYS = new HashSet<>(Arrays.asList("bsed", "bsled", "datastatus",
        "changebsed", "modifier", "modifytime"));

    private static volatile HisVersionReviseService hisVersionReviseService = null;

    private HisVersionReviseService() {
    }

    /**
     * Lazily creates the single instance, checking for null both before and after taking the class
     * lock.
     */
    public static HisVersionReviseService getInstance() {
        if (hisVersionReviseService == null) {
            synchronized (HisVersionReviseService.class) {
                if (hisVersionReviseService == null) {
                    hisVersionReviseService = new HisVersionReviseService();
                }
            }
        }
        return hisVersionReviseService;
    }

    /**
     * 版本修订：逐行修订，失败的行记入失败数据
     */
    public HrApiResponse<HisVersionReviseResultBo> reviseVersionApi(HisVersionReviseParamBo paramBo) {
        // An empty request fails before any transaction is opened.
        if (paramBo == null || HRStringUtils.isEmpty(paramBo.getEntityNumber()) || paramBo.getReviseDys() == null
            || paramBo.getReviseDys().length == 0) {
            return HrApiResponse.fail(ResManager.loadKDString("修订数据为空", "HisVersionReviseService_1", PROJECT, new Object[0]));
        }
        HisVersionReviseResultBo result = new HisVersionReviseResultBo();
        // All rows run in one transaction. A fail row is only recorded and causes no rollback, but
        // a runtime exception rolls back every revision and record and is rethrown.
        try (TXHandle txHandle = TX.required()) {
            try {
                revise(paramBo, result);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
        LOGGER.info("reviseVersionApi successCount: {}, failCount: {}", result.getSuccessCount(), result.getFailtCount());
        return HrApiResponse.success(result);
    }

    /**
     * Loads all targeted versions in one query and revises the usable ones in memory. It then
     * saves versions, records and current rows in that order, and fills result with the counts and
     * the revised rows.
     */
    private void revise(HisVersionReviseParamBo paramBo, HisVersionReviseResultBo result) {
        String entityNumber = paramBo.getEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> ids = new ArrayList<>(paramBo.getReviseDys().length);
        for (DynamicObject reviseDy : paramBo.getReviseDys()) {
            ids.add(reviseDy.getLong("id"));
        }
        Map<Long, DynamicObject> stored = new HashMap<>(ids.size());
        // Only history versions are loaded, so an id of a current row, or an unknown id, is
        // missing from stored and is reported as not existing.
        for (DynamicObject version : helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids),
            new QFilter("iscurrentversion", "=", Boolean.FALSE)})) {
            stored.put(version.getLong("id"), version);
        }
        List<DynamicObject> revised = new ArrayList<>(ids.size());
        List<DynamicObject> records = new ArrayList<>(ids.size());
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(REVISE_RECORD_ENTITY);
        // The input is walked in order, so fail rows keep the order of the input.
        for (DynamicObject reviseDy : paramBo.getReviseDys()) {
            DynamicObject version = stored.get(reviseDy.getLong("id"));
            String status = version == null ? null : version.getString("datastatus");
            // This fail row takes its id and boid from the submitted row, because no stored
            // version exists.
            if (version == null) {
                result.getFailDataBos().add(new HisVersionReviseFailDataBo(reviseDy.getLong("id"), reviseDy.getLong("boid"),
                    ResManager.loadKDString("修订的版本不存在。", "HisVersionReviseService_2", PROJECT, new Object[0])));
                continue;
            }
            // Deleted and discarded versions are reported with their stored id and boid and stay
            // unchanged.
            if (EnumHisDataVersionStatus.DELETED.getStatus().equals(status) || EnumHisDataVersionStatus.DISCARDED.getStatus().equals(status)) {
                result.getFailDataBos().add(new HisVersionReviseFailDataBo(version.getLong("id"), version.getLong("boid"),
                    ResManager.loadKDString("已删除或已作废的版本不允许修订。", "HisVersionReviseService_3", PROJECT, new Object[0])));
                continue;
            }
            // Changes the loaded version in place. A record is written even when no field
            // differed, in which case its text is empty.
            String reviseText = applyRevision(reviseDy, version);
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(version);
            revised.add(version);
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("entitynumber", entityNumber);
            record.set("boid", version.getLong("boid"));
            record.set("versionid", version.getLong("id"));
            record.set("reviserecord", reviseText);
            DynamicObjectCommonService.getInstance().setSimpleNewInfo(record);
            records.add(record);
        }
        // Versions are saved before writeBackCurrent, which copies their revised state into the
        // current rows.
        helper.save(revised.toArray(new DynamicObject[0]));
        recordHelper.save(records.toArray(new DynamicObject[0]));
        List<DynamicObject> changedCurrents = writeBackCurrent(helper, revised);
        // Attachments are handled only when a map was given: they are uploaded first, then
        // processed for the current rows that received a revision.
        if (paramBo.getMapHisAttachmentBos() != null) {
            HisAttachmentDataBo hisAttachmentDataBo = new HisAttachmentDataBo();
            hisAttachmentDataBo.setEntityNumber(entityNumber);
            hisAttachmentDataBo.setMapHisAttachmentBos(new HashMap<>(paramBo.getMapHisAttachmentBos()));
            HisAttachmentService.uploadAttachmentMap(hisAttachmentDataBo);
            HisVersionChangeService.processAttachments(entityNumber, null, new ArrayList<>(0), changedCurrents);
        }
        // successCount counts revised versions, and failtCount counts every fail row recorded on
        // result.
        result.setSuccessCount((long) revised.size());
        result.setFailtCount((long) result.getFailDataBos().size());
        result.getReturnDataBo().setEntityNumber(entityNumber);
        result.getReturnDataBo().setReturnData(revised.toArray(new DynamicObject[0]));
    }

    /**
     * 把修订行改动的字段写入版本，返回修订记录文本
     */
    private String applyRevision(DynamicObject reviseDy, DynamicObject version) {
        // Only properties the revise row marks as business-changed are considered. Collection
        // properties, base ignore keys, NOT_REVISED_KEYS and fields the version type lacks are
        // skipped.
        Set<String> ignoreKeys = HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys();
        List<String> changes = new ArrayList<>(8);
        for (IDataEntityProperty property : reviseDy.getDataEntityState().getBizChangedProperties()) {
            String name = property.getName();
            if (property instanceof ICollectionProperty || ignoreKeys.contains(name) || NOT_REVISED_KEYS.contains(name)
                || !version.getDynamicObjectType().getProperties().containsKey(name)) {
                continue;
            }
            Object oldValue = version.get(name);
            Object newValue = reviseDy.get(name);
            // Values that equalsValue finds equal are skipped, so they neither change the version
            // nor appear in the record.
            if (HisCommonService.getInstance().equalsValue(oldValue, newValue, false, true)) {
                continue;
            }
            version.set(name, newValue);
            // The label is the localized display name, or the field name when that is missing or
            // empty.
            String displayName = property.getDisplayName() == null || HRStringUtils.isEmpty(property.getDisplayName().getLocaleValue())
                ? name : property.getDisplayName().getLocaleValue();
            // Adds one entry per changed field, joined with "；". Example with the default text:
            // field A changed from 1 to 2 and field B from null to x give
            // A：由“1”修订为“2”；B：由“”修订为“x”.
            changes.add(String.format(ResManager.loadKDString("%1$s：由“%2$s”修订为“%3$s”", "HisVersionReviseService_4",
                PROJECT, new Object[0]), displayName, text(oldValue), text(newValue)));
        }
        return String.join("；", changes);
    }

    /**
     * 当前版本由修订的版本回写而来（或修订的版本生效中）时，把修订同步到当前版本，返回同步的当前版本
     */
    private List<DynamicObject> writeBackCurrent(HRBaseServiceHelper helper, List<DynamicObject> revised) {
        // When nothing was revised, no load or save takes place.
        if (revised.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<Long, DynamicObject> currents = new HashMap<>(revised.size());
        // Current rows have an id equal to their boid, so the distinct boids serve as primary keys
        // for the load.
        Object[] boIds = revised.stream().map(version -> version.getLong("boid")).distinct().toArray();
        for (DynamicObject current : helper.loadDynamicObjectArray(boIds)) {
            currents.put(current.getLong("id"), current);
        }
        List<DynamicObject> changedCurrents = new ArrayList<>(currents.size());
        for (DynamicObject version : revised) {
            // A current row takes the revision when its sourcevid is this version or when the
            // version is in effect. Otherwise, or when there is no current row, it is left as it
            // is.
            DynamicObject current = currents.get(version.getLong("boid"));
            if (current == null || current.getLong("sourcevid") != version.getLong("id")
                && !EnumHisDataVersionStatus.EFFECTING.getStatus().equals(version.getString("datastatus"))) {
                continue;
            }
            // After the copy, sourcevid is set to the revised version, so later revisions of that
            // version also reach the current row.
            HRDynamicObjectUtils.copy(version, current, HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys(), true);
            current.set("sourcevid", version.getLong("id"));
            changedCurrents.add(current);
        }
        helper.save(changedCurrents.toArray(new DynamicObject[0]));
        return changedCurrents;
    }

    /**
     * 获取版本的修订记录
     */
    public HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo paramBo) {
        // The entity number is the only required input.
        if (paramBo == null || HRStringUtils.isEmpty(paramBo.getEntityNumber())) {
            return HrApiResponse.fail(ResManager.loadKDString("实体编码为空", "HisVersionReviseService_5", PROJECT, new Object[0]));
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entitynumber", "=", paramBo.getEntityNumber()));
        // A boid of null or 0 adds no filter, and neither does a null or empty versionIds list, so
        // the entity number alone returns every record of the entity.
        if (paramBo.getBoId() != null && paramBo.getBoId() != 0L) {
            filters.add(new QFilter("boid", "=", paramBo.getBoId()));
        }
        if (paramBo.getVersionIds() != null && !paramBo.getVersionIds().isEmpty()) {
            filters.add(new QFilter("versionid", "in", paramBo.getVersionIds()));
        }
        // Records come oldest first, and id breaks ties between records created at the same time.
        DynamicObject[] records = new HRBaseServiceHelper(REVISE_RECORD_ENTITY).query("versionid,reviserecord,createtime",
            filters.toArray(new QFilter[0]), "createtime asc,id asc");
        List<HisReviseRecordReturnParamBo> returnBos = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            HisReviseRecordReturnParamBo returnBo = new HisReviseRecordReturnParamBo();
            returnBo.setVersionId(record.getLong("versionid"));
            returnBo.setReviseRecord(record.getString("reviserecord"));
            returnBos.add(returnBo);
        }
        return HrApiResponse.success(returnBos);
    }

    /**
     * Formats a value for the record text: null becomes empty text, a referenced object its
     * primary key, a date goes through formatDate, and anything else uses String.valueOf.
     */
    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof Date ? HRDateTimeUtils.formatDate((Date) value) : String.valueOf(value);
    }
}
