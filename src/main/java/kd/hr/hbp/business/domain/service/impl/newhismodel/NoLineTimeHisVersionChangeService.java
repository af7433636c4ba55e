/*
 * Changes business objects of a history entity without a time line (no bsed). Each incoming row is
 * the new state of its business object: it is written as a new history snapshot (not current, next
 * version number, in effect) and copied into the current row (id = boid), whose sourcevid then points
 * at the snapshot. The snapshot that was in effect before is marked invalided. A row without boid
 * starts a new business object. The whole change runs in one transaction and leaves an event trail
 * that keeps every touched row as it was before.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class NoLineTimeHisVersionChangeService {

    /**
     * Holds the single instance; volatile so that the double-checked lock in getInstance never
     * hands another thread a half-built object.
     */
    private static volatile NoLineTimeHisVersionChangeService noLineTimeHisVersionChangeService = null;

    private NoLineTimeHisVersionChangeService() {
    }

    /**
     * The lock is taken only while the instance is still null. The second null check inside the
     * lock stops two threads that both saw null from each creating an instance.
     */
    public static NoLineTimeHisVersionChangeService getInstance() {
        if (noLineTimeHisVersionChangeService == null) {
            synchronized (NoLineTimeHisVersionChangeService.class) {
                if (noLineTimeHisVersionChangeService == null) {
                    noLineTimeHisVersionChangeService = new NoLineTimeHisVersionChangeService();
                }
            }
        }
        return noLineTimeHisVersionChangeService;
    }

    /**
     * 非时序版本变动：校验失败时不保存任何数据，返回失败信息
     */
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo) {
        return HisVersionChangeService.callInTx(failures -> changeVersion(hisVersionParamBo));
    }

    /**
     * 非时序版本变动，在调用方的事务中执行，失败时抛出异常
     */
    VersionChangeRespData changeVersion(HisVersionParamBo hisVersionParamBo) {
        DynamicObject[] rows = hisVersionParamBo.getHisDyns();
        // A null or empty row array is refused before validation or any lookup runs.
        if (rows == null || rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("业务数据不允许为空。",
                "NoLineTimeHisVersionChangeService_1", "hrmp-hbp-business", new Object[0]));
        }
        HisValidateService.getInstance().saveValidate(rows);
        String entityNumber = hisVersionParamBo.getEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Checks the entity's metadata through an empty object. Without a datastatus field, no
        // in-effect versions are looked up, nothing is invalidated and snapshots get no status.
        boolean hasDataStatus = helper.generateEmptyDynamicObject().getDataEntityType().getProperties().containsKey("datastatus");
        // The same key set is passed to both copies in the loop, row into snapshot and snapshot
        // into current, so these fields are never carried over by either copy.
        Set<String> ignoreKeys = HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys();

        // Holds before-images keyed by row id, filled by loadCurrent and loadEffecting. A boid
        // mapped to null marks a business object that had no current row yet.
        Map<Long, DynamicObject> preVersions = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> currents = new LinkedHashMap<>(16);
        // Per boid, lists the versions in effect as of the rows handled so far in this call. It
        // starts from the database, and after each row it holds only that row's snapshot.
        Map<Long, List<DynamicObject>> effecting = new LinkedHashMap<>(16);
        // Holds every row to save, keyed by id, so a version touched by several rows is saved once
        // with its last state; insertion order is kept.
        Map<Long, DynamicObject> written = new LinkedHashMap<>(16);
        List<DynamicObject> snapshots = new ArrayList<>(rows.length);
        List<HisAttachmentSourceIdBo> attachmentSources = new ArrayList<>(rows.length);
        long[] firstVersionIds = hisVersionParamBo.getFirstVersionIds();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            long boId = getBoId(entityNumber, row);
            row.set("boid", boId);
            // computeIfAbsent loads a boid's current row and in-effect versions only for its first
            // row, so later rows of the same boid see the changes made by earlier ones.
            DynamicObject current = currents.computeIfAbsent(boId, key -> loadCurrent(helper, key, preVersions));
            List<DynamicObject> previous = effecting.computeIfAbsent(boId, key -> hasDataStatus
                ? loadEffecting(helper, key, preVersions) : new ArrayList<>(1));
            // Example with two rows for one boid: the first row invalidates the stored in-effect
            // versions and leaves its snapshot S1 in the list. The second row then marks S1
            // INVALIDED as well and adds S2, so only S2 stays in effect and the current row ends
            // up copied from S2.
            for (DynamicObject version : previous) {
                version.set("datastatus", EnumHisDataVersionStatus.INVALIDED.getStatus());
                written.put(version.getLong("id"), version);
            }
            // Empties the list so that it holds only the snapshot added just below.
            previous.clear();

            DynamicObject snapshot = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(row, snapshot, ignoreKeys, true);
            snapshot.set("boid", boId);
            snapshot.set("iscurrentversion", false);
            if (hasDataStatus) {
                snapshot.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
            }
            if (snapshot.getDataEntityType().getProperties().containsKey("versionsource")) {
                snapshot.set("versionsource", EnumHisVersionSource.CHANGE.getType());
            }
            // The snapshot id is read right after this call for the attachment source, the written
            // map and sourcevid, so this call must come before those reads.
            DynamicObjectCommonService.getInstance().setMastId(snapshot);
            previous.add(snapshot);
            snapshots.add(snapshot);
            // The first-version id is taken by row index when the array has an entry for that
            // index, otherwise the boid is used. The last argument is true when the boid had no
            // current row before this call.
            attachmentSources.add(new HisAttachmentSourceIdBo(snapshot.getLong("id"),
                firstVersionIds != null && i < firstVersionIds.length ? firstVersionIds[i] : boId, preVersions.get(boId) == null));
            written.put(snapshot.getLong("id"), snapshot);

            // The current row is rewritten from the newest snapshot and points at it through
            // sourcevid. It is keyed by boid in written because its id equals the boid.
            HRDynamicObjectUtils.copy(snapshot, current, ignoreKeys, true);
            current.set("sourcevid", snapshot.getLong("id"));
            written.put(boId, current);
        }
        // Version numbers for all snapshots are computed together before anything is saved, so
        // they go out in the same save.
        HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, snapshots.toArray(new DynamicObject[0]),
            hisVersionParamBo.isCancel_notSupported());
        written.values().forEach(one -> DynamicObjectCommonService.getInstance().setSimpleModifyInfo(one));
        // A single save writes the invalided versions, the new snapshots and the current rows
        // together.
        helper.save(written.values().toArray(new DynamicObject[0]));
        if (hisVersionParamBo.isNeedProcessAttachment()) {
            HisVersionChangeService.processAttachments(entityNumber, hisVersionParamBo.getMapHisAttachmentBos(),
                attachmentSources, new ArrayList<>(currents.values()));
        }

        // The event receives the boids handled, every written row and the before-images, so the
        // trail can show each row as it was before the change.
        Long eventId = HisVersionChangeService.saveEvent(entityNumber, hisVersionParamBo.getEventId(), currents.keySet(), written, preVersions);
        return HisVersionChangeService.respData(eventId, entityNumber, written.values().toArray(new DynamicObject[0]));
    }

    /**
     * 业务对象id：行上的boid，没有时取行的id（新增且已预生成id），再没有时生成新的
     */
    private static long getBoId(String entityNumber, DynamicObject row) {
        // Example: boid 0 with id 0 gives a freshly generated id; boid 0 with id 5 gives 5; boid 7
        // gives 7 whatever the id.
        if (row.getLong("boid") != 0L) {
            return row.getLong("boid");
        }
        return row.getLong("id") != 0L ? row.getLong("id") : ORM.create().genLongId(entityNumber);
    }

    /**
     * 当前版本（id = boid），不存在时新建
     */
    private static DynamicObject loadCurrent(HRBaseServiceHelper helper, Long boId, Map<Long, DynamicObject> preVersions) {
        DynamicObject[] found = helper.loadDynamicObjectArray(new Object[] {boId});
        // The before-image comes from a second load rather than from found[0], which is the object
        // the caller overwrites later. A null value records that the business object is new.
        preVersions.put(boId, found.length == 0 ? null : helper.loadDynamicObjectArray(new Object[] {boId})[0]);
        DynamicObject current = found.length == 0 ? helper.generateEmptyDynamicObject() : found[0];
        // A current row gets id equal to boid and iscurrentversion true, whether it was loaded or
        // newly created.
        current.set("id", boId);
        current.set("boid", boId);
        current.set("iscurrentversion", true);
        if (current.getDataEntityType().getProperties().containsKey("masterid")) {
            current.set("masterid", boId);
        }
        return current;
    }

    /**
     * 生效中的历史版本，本次变动后置为已失效
     */
    private static List<DynamicObject> loadEffecting(HRBaseServiceHelper helper, Long boId, Map<Long, DynamicObject> preVersions) {
        // Selects the in-effect history versions of the boid, leaving out the current row.
        QFilter[] filters = new QFilter[] {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", false),
            new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())};
        // The first load only fills the before-images by version id. The second load supplies the
        // objects the caller marks INVALIDED.
        for (DynamicObject version : helper.loadDynamicObjectArray(filters)) {
            preVersions.put(version.getLong("id"), version);
        }
        // Wrapped in an ArrayList because the caller calls clear and add on it, which the
        // fixed-size list from Arrays.asList would reject.
        return new ArrayList<>(Arrays.asList(helper.loadDynamicObjectArray(filters)));
    }
}
