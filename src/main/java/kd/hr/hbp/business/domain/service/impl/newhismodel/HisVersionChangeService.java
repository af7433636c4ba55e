/*
 * Adds or changes dated versions of a line-time history entity. Each incoming row is laid over the
 * business object's stored versions by HisVersionCalcTipsService's overlap rules: a covered version is
 * marked deleted, an overlapped one shortened, a containing one split in two. New versions get their
 * version number and status, plan dates follow the time zones, and the current row (id = boid) is
 * rewritten from the version in effect. The whole change runs in one transaction and leaves an event
 * trail that keeps every touched version as it was before. Without atomicTrans each business object
 * is saved on its own, so one that fails leaves the others saved and the failures are reported. Rows
 * that are not to take effect at once are saved as temporary versions instead.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcResult;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcTipsService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionNumberService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.timezone.HisTimeZoneService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Entry points are hisVersionChange and the package-level changeVersion, which
 * HisNonLineTimeService-style callers reach through callInTx. Rows are grouped by business object,
 * each row goes through applyVersion (planVersion, then numbering and save), then writeBackCurrent
 * rebuilds the current row and saveEvent records the prior state of every touched id. The
 * preVersions map is threaded through all of these so each id's state before the change is
 * captured once.
 */
public class HisVersionChangeService {

    /**
     * Used only in callInTx, to log business failures that are turned into a failed response
     * instead of being rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(HisVersionChangeService.class);

    /**
     * Versions writeBackCurrent may choose from; versions with any other status, deleted ones
     * included, are never copied into the current row.
     */
    private static final List<String> VALID_STATUS = Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus());

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HisVersionChangeService hisVersionChangeService = null;

    private HisVersionChangeService() {
    }

    public static HisVersionChangeService getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (hisVersionChangeService == null) {
            synchronized (HisVersionChangeService.class) {
                if (hisVersionChangeService == null) {
                    hisVersionChangeService = new HisVersionChangeService();
                }
            }
        }
        return hisVersionChangeService;
    }

    /**
     * 版本变动：校验失败时不保存任何数据，返回失败信息
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo) {
        // The failures list lets changeVersion report business objects that failed in non-atomic
        // mode while the rest stay saved.
        return callInTx(failures -> changeVersion(hisVersionParamBo, failures));
    }

    /**
     * 在一个事务中执行变动：业务校验失败时回滚并返回失败信息，部分业务对象失败时一并返回
     */
    static <T> HisResponse<T> callInTx(Function<List<String>, T> change) {
        HisResponse<T> response = new HisResponse<>();
        // TX.required joins the caller's transaction or opens one; marking rollback before the
        // handle closes undoes every write made inside, including those of nested required scopes.
        try (TXHandle txHandle = TX.required()) {
            try {
                // Filled only by non-atomic per-object failures, so a response can carry data and
                // still be marked unsuccessful.
                List<String> failures = new ArrayList<>(4);
                // Data is set before the failures check, so partial results reach the caller
                // together with the joined messages.
                response.setData(change.apply(failures));
                if (!failures.isEmpty()) {
                    response.setSuccess(false);
                    response.setErrorMessage(String.join(System.lineSeparator(), failures));
                }
            } catch (KDBizException e) {
                // A KDBizException counts as a validation failure: everything is rolled back and
                // the message becomes the response instead of an exception.
                txHandle.markRollback();
                LOGGER.error("history-model change failed: {}", e.getMessage());
                response.setSuccess(false);
                response.setErrorMessage(e.getMessage());
            } catch (RuntimeException e) {
                // Any other runtime error also rolls back, but propagates to the caller.
                txHandle.markRollback();
                throw e;
            }
        }
        return response;
    }

    /**
     * 版本变动，在调用方的事务中执行；非原子事务时单个业务对象的失败记入failures，其余照常保存
     */
    VersionChangeRespData changeVersion(HisVersionParamBo hisVersionParamBo, List<String> failures) {
        String entityNumber = hisVersionParamBo.getEntityNumber();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Rows that are not to take effect immediately skip overlap calculation, the write-back of
        // the current row and events entirely.
        if (!hisVersionParamBo.isEffImmediately()) {
            return saveTempVersions(hisVersionParamBo, helper);
        }
        DynamicObject[] rows = hisVersionParamBo.getHisDyns();
        // When date validation is skipped, only the emptiness check guards the rows[0]-style
        // access and the loops below.
        if (hisVersionParamBo.isNeedValidateDate()) {
            HisValidateService.getInstance().validateEffVersion(hisVersionParamBo);
        } else if (rows == null || rows.length == 0) {
            throw new KDBizException("业务数据不允许为空。");
        }
        HisValidateService.getInstance().saveValidate(rows);
        // Ids in this set are passed to initPlanBsedByList in applyVersion so their plan start
        // dates are left unchanged.
        Set<Long> canNotUpdatePlanBsedIds = HisTimeZoneService.getInstance().canNotUpdatePlanBsedSet(helper, rows);

        // Insertion order keeps business objects processed, saved and reported in the order their
        // first row appeared.
        Map<Long, List<DynamicObject>> rowsByBoId = new LinkedHashMap<>(16);
        // Keyed by object identity, so two rows with equal content still keep separate attachment
        // sources.
        Map<DynamicObject, HisAttachmentSourceIdBo> attachmentSourceOfRow = new IdentityHashMap<>(rows.length);
        // Read in parallel with rows by index; a shorter array only covers the leading rows.
        long[] firstVersionIds = hisVersionParamBo.getFirstVersionIds();
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            // An open end date is filled with the far date from getDate2999 so the overlap
            // calculation always works on a closed range.
            if (row.getDate("bsled") == null) {
                row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
            }
            long boId = row.getLong("boid");
            // Source precedence: firstVersionIds[i], else the row's own id, else its boid. With
            // three rows and firstVersionIds of length 2, the third row falls back to its id, or
            // to its boid when the id is 0.
            long sourceId = firstVersionIds != null && i < firstVersionIds.length ? firstVersionIds[i]
                : (row.getLong("id") != 0L ? row.getLong("id") : boId);
            // The new-object flag is taken before a boid is generated; the 0 id is replaced in
            // applyVersion once the row's final id is known.
            attachmentSourceOfRow.put(row, new HisAttachmentSourceIdBo(0L, sourceId, boId == 0L));
            // Each row without a boid gets its own generated id, so such rows never share a group,
            // even with each other.
            if (boId == 0L) {
                boId = ORM.create().genLongId(entityNumber);
                row.set("boid", boId);
            }
            rowsByBoId.computeIfAbsent(boId, key -> new ArrayList<>()).add(row);
        }
        // Shared by every business object: id to the stored state before this change, with null
        // meaning the version was created here.
        Map<Long, DynamicObject> preVersions = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> written = new LinkedHashMap<>(16);
        // The id returned by each saveEvent call is passed to the next, so later business objects
        // attach to the same event.
        Long eventId = hisVersionParamBo.getEventId();
        for (Map.Entry<Long, List<DynamicObject>> entry : rowsByBoId.entrySet()) {
            // Rows are applied earliest start first, so later rows are laid over versions already
            // saved for earlier ones.
            entry.getValue().sort(Comparator.comparing(row -> row.getDate("bsed")));
            Map<Long, DynamicObject> boWritten = new LinkedHashMap<>(8);
            List<HisAttachmentSourceIdBo> attachmentSources = new ArrayList<>(8);
            // Atomic mode joins the outer transaction, so any failure undoes all objects;
            // otherwise requiresNew gives each object its own transaction that can roll back
            // alone.
            try (TXHandle boTxHandle = hisVersionParamBo.isAtomicTrans() ? TX.required() : TX.requiresNew()) {
                try {
                    for (DynamicObject row : entry.getValue()) {
                        // Keyed by id, so a version touched by several rows is reported once, with
                        // its latest state.
                        for (DynamicObject one : applyVersion(helper, row, preVersions, canNotUpdatePlanBsedIds,
                            hisVersionParamBo.isCancel_notSupported(), attachmentSourceOfRow.get(row), attachmentSources)) {
                            boWritten.put(one.getLong("id"), one);
                        }
                    }
                    // Runs after all rows of the object, so the current row reflects the final set
                    // of versions.
                    DynamicObject current = writeBackCurrent(helper, entry.getKey(), preVersions);
                    if (current != null) {
                        boWritten.put(current.getLong("id"), current);
                    }
                    if (hisVersionParamBo.isNeedProcessAttachment()) {
                        processAttachments(entityNumber, hisVersionParamBo.getMapHisAttachmentBos(), attachmentSources,
                            current == null ? Collections.emptyList() : Collections.singletonList(current));
                    }
                    eventId = saveEvent(entityNumber, eventId, Collections.singleton(entry.getKey()), boWritten, preVersions);
                } catch (KDBizException e) {
                    // In atomic mode the exception reaches callInTx, which rolls back everything
                    // already written.
                    if (hisVersionParamBo.isAtomicTrans()) {
                        throw e;
                    }
                    // Only this object's transaction is undone; continue skips adding its versions
                    // to written, so they are left out of the response.
                    boTxHandle.markRollback();
                    failures.add(e.getMessage());
                    continue;
                }
            }
            written.putAll(boWritten);
        }
        // Reached with nothing written only when every business object failed, so the joined
        // messages are thrown and callInTx rolls back.
        if (written.isEmpty()) {
            throw new KDBizException(String.join(System.lineSeparator(), failures));
        }

        return respData(eventId, entityNumber, written.values().toArray(new DynamicObject[0]));
    }

    /**
     * 变动的返回数据：事件id、实体编码与写入的数据
     */
    static VersionChangeRespData respData(Long eventId, String entityNumber, DynamicObject[] newDynamicObjects) {
        VersionChangeRespData data = new VersionChangeRespData();
        data.setEventId(eventId);
        data.setEntityNumber(entityNumber);
        data.setNewDynamicObjects(newDynamicObjects);
        return data;
    }

    /**
     * 计算一条版本对已有版本的影响（不保存）：被覆盖的置为已删除、被交叠的缩短、被包含的拆分为两段
     */
    public HisVersionPlan planVersion(HRBaseServiceHelper helper, DynamicObject row) {
        // Nothing is saved here: stored versions are changed in memory and collected into the plan
        // for applyVersion to save.
        HisVersionPlan plan = new HisVersionPlan();
        List<HisVersionCalcResult> results = HisVersionCalcTipsService.getInstance().processVersion(row);
        // A null result is treated as a start date after the end date.
        if (results == null) {
            throw new KDBizException("生效日期不得晚于失效日期。");
        }
        long rowId = row.getLong("id");
        List<Long> affectedIds = new ArrayList<>(results.size());
        // The row's own id is kept out of the load, so its stored copy is neither reloaded nor put
        // into the plan.
        results.stream().filter(result -> result.getId() != rowId).forEach(result -> affectedIds.add(result.getId()));
        Map<Long, DynamicObject> stored = load(helper, affectedIds);
        for (HisVersionCalcResult result : results) {
            // Results without a stored version, such as the row itself, are skipped.
            DynamicObject version = stored.get(result.getId());
            if (version == null) {
                continue;
            }
            // No remaining first range means the incoming row covers the stored version
            // completely.
            if (result.getFirstEffStartEndDateBo() == null) {
                version.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
                plan.deleted.add(version);
                continue;
            }
            setRange(version, result.getFirstEffStartEndDateBo().getEffectStartDate(), result.getFirstEffStartEndDateBo().getEffectEndDate());
            plan.updated.add(version);
            // A second range means the row lies inside the stored version. If the stored range is
            // days 1–30 and the results give 1–9 and 21–30, the stored version keeps 1–9 and a
            // copy takes 21–30.
            if (result.getSecondEffStartEndDateBo() != null) {
                DynamicObject piece = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(version, piece);
                // The cleared version number puts the copy into applyVersion's unnumbered list, so
                // it gets a fresh number.
                piece.set("hisversion", "");
                setRange(piece, result.getSecondEffStartEndDateBo().getEffectStartDate(), result.getSecondEffStartEndDateBo().getEffectEndDate());
                plan.added.add(piece);
                // Stays index-aligned with added, so the copy's attachments can later be taken
                // from the version it was split from.
                plan.addedSources.add(version.getLong("id"));
            }
        }
        // The incoming row is always stored as a history version; only writeBackCurrent produces
        // the current row.
        row.set("iscurrentversion", false);
        setRange(row, row.getDate("bsed"), row.getDate("bsled"));
        return plan;
    }

    /**
     * Saves one row and every version it affects in one call and returns them all, so the caller
     * can report them and record their prior state.
     */
    private List<DynamicObject> applyVersion(HRBaseServiceHelper helper, DynamicObject row, Map<Long, DynamicObject> preVersions,
                                             Set<Long> canNotUpdatePlanBsedIds, boolean cancelNotSupported,
                                             HisAttachmentSourceIdBo rowAttachmentSource, List<HisAttachmentSourceIdBo> attachmentSources) {
        String entityNumber = helper.getEntityName();
        // An existing row is loaded before anything is overwritten; putIfAbsent keeps the state
        // recorded by an earlier row of the same change.
        if (row.getLong("id") != 0L) {
            load(helper, Arrays.asList(row.getLong("id"))).forEach(preVersions::putIfAbsent);
        }
        HisVersionPlan plan = planVersion(helper, row);
        // keepPreVersion reloads from the store instead of reusing the objects planVersion already
        // changed in memory.
        for (DynamicObject version : plan.updated) {
            keepPreVersion(helper, preVersions, version.getLong("id"));
        }
        for (DynamicObject version : plan.deleted) {
            keepPreVersion(helper, preVersions, version.getLong("id"));
        }
        List<DynamicObject> newVersions = new ArrayList<>(plan.added);
        // The row goes first so it pairs with ids[0]; one id is generated per new version, even
        // for versions that already have one.
        newVersions.add(0, row);
        long[] ids = ORM.create().genLongIds(entityNumber, newVersions.size());
        List<DynamicObject> unnumbered = new ArrayList<>(newVersions.size());
        for (int i = 0; i < newVersions.size(); i++) {
            DynamicObject version = newVersions.get(i);
            if (version.getLong("id") == 0L) {
                version.set("id", ids[i]);
            }
            // An id with no recorded prior state is new, so it is marked null for the event trail
            // and gets its master id set.
            if (!preVersions.containsKey(version.getLong("id"))) {
                preVersions.put(version.getLong("id"), null);
                DynamicObjectCommonService.getInstance().setMastId(version);
            }
            // Set only when the entity defines the field.
            if (version.getDynamicObjectType().getProperties().containsKey("versionsource")) {
                version.set("versionsource", EnumHisVersionSource.CHANGE.getType());
            }
            if (HRStringUtils.isEmpty(version.getString("hisversion"))) {
                unnumbered.add(version);
            }
        }
        // Only versions with a blank number are numbered: a fresh row without one, plus every
        // split copy.
        HisVersionNumberService.getInstance().calcVersionNumber(entityNumber, unnumbered.toArray(new DynamicObject[0]), cancelNotSupported);
        // The row's id is final only now, after generation above, so its attachment source is
        // completed here.
        rowAttachmentSource.setId(row.getLong("id"));
        attachmentSources.add(rowAttachmentSource);
        for (int i = 0; i < plan.added.size(); i++) {
            // Pairs each split copy with the version it came from through the shared index i.
            attachmentSources.add(new HisAttachmentSourceIdBo(plan.added.get(i).getLong("id"), plan.addedSources.get(i), false));
        }
        // New, shortened and deleted versions are saved together, and plan dates are computed over
        // all of them.
        List<DynamicObject> changed = new ArrayList<>(newVersions);
        changed.addAll(plan.updated);
        changed.addAll(plan.deleted);
        changed.forEach(version -> DynamicObjectCommonService.getInstance().setSimpleModifyInfo(version));
        HisTimeZoneService.getInstance().initPlanBsedByList(changed, canNotUpdatePlanBsedIds);
        helper.save(changed.toArray(new DynamicObject[0]));
        return changed;
    }

    /**
     * 用生效中的版本（没有时取最早的待生效版本，再没有时取最晚的版本）回写当前版本
     */
    DynamicObject writeBackCurrent(HRBaseServiceHelper helper, Long boId, Map<Long, DynamicObject> preVersions) {
        // Only history versions with a valid status are candidates; the current row is left out of
        // the search.
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "=", boId),
            new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "in", VALID_STATUS)});
        // With no candidate, the current row is left untouched and no attachments are synced for
        // it.
        if (versions.length == 0) {
            return null;
        }
        Arrays.sort(versions, Comparator.comparing(version -> version.getDate("bsed")));
        // Default when every candidate is invalided: the version with the latest start.
        DynamicObject source = versions[versions.length - 1];
        // Walks in start order: for starts ordered invalided, effecting, to-be-effect, it stops at
        // the effecting one; with none effecting, the last non-invalided version by start remains.
        for (DynamicObject version : versions) {
            if (!EnumHisDataVersionStatus.INVALIDED.getStatus().equals(version.getString("datastatus"))) {
                source = version;
                if (EnumHisDataVersionStatus.EFFECTING.getStatus().equals(version.getString("datastatus"))) {
                    break;
                }
            }
        }
        DynamicObject[] found = helper.loadDynamicObjectArray(new Object[] {boId});
        DynamicObject current = found.length == 0 ? helper.generateEmptyDynamicObject() : found[0];
        // The current row's prior state is captured before the copy overwrites it.
        keepPreVersion(helper, preVersions, boId);
        HRDynamicObjectUtils.copy(source, current, HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys(), true);
        // Identity fields are set after the copy, so values copied from the source version cannot
        // replace them.
        current.set("id", boId);
        current.set("boid", boId);
        current.set("iscurrentversion", true);
        current.set("sourcevid", source.getLong("id"));
        // The earliest start among valid versions, because the array is sorted by start.
        current.set("firstbsed", versions[0].getDate("bsed"));
        if (current.getDataEntityType().getProperties().containsKey("masterid")) {
            current.set("masterid", boId);
        }
        if (current.getDataEntityType().getProperties().containsKey("ismodify")) {
            // The flag is true exactly when the business object still has temporary versions.
            current.set("ismodify", !HisLineTimeDao.getInstance().queryAllTempVersionsId(helper.getEntityName(), boId).isEmpty());
        }
        DynamicObjectCommonService.getInstance().setSimpleModifyInfo(current);
        helper.saveOne(current);
        return current;
    }

    /**
     * 未立即生效：保存为临时版本，当前版本标记为有变动
     */
    private VersionChangeRespData saveTempVersions(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper helper) {
        HisValidateService.getInstance().validateAndProcessTempVersion(hisVersionParamBo, helper);
        DynamicObject[] rows = hisVersionParamBo.getHisDyns();
        // Holds the rows plus any current rows flagged below, so everything is saved in one call.
        List<DynamicObject> changed = new ArrayList<>(Arrays.asList(rows));
        for (DynamicObject row : rows) {
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(row);
            // Only non-current rows flag their current row, and only when the entity has the
            // ismodify field.
            if (!row.getBoolean("iscurrentversion") && row.getDataEntityType().getProperties().containsKey("ismodify")) {
                for (DynamicObject current : helper.loadDynamicObjectArray(new Object[] {row.getLong("boid")})) {
                    current.set("ismodify", true);
                    changed.add(current);
                }
            }
        }
        helper.save(changed.toArray(new DynamicObject[0]));
        // No event is written for temporary versions, so the event id is null.
        return respData(null, hisVersionParamBo.getEntityNumber(), rows);
    }

    /**
     * 记录事件：每个业务对象一条业务事件，每个写入的版本一条版本事件（带写入前的数据）
     */
    static Long saveEvent(String entityNumber, Long eventId, Set<Long> boIds, Map<Long, DynamicObject> written,
                           Map<Long, DynamicObject> preVersions) {
        HisTransBo hisTransBo = new HisTransBo();
        hisTransBo.setEventId(eventId);
        // One business object gives a single batch; several give an atomic batch.
        hisTransBo.setTransBatchType(boIds.size() == 1 ? EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue()
            : EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        Map<Long, HisTransBusinessBo> businessBos = new LinkedHashMap<>(boIds.size());
        for (Long boId : boIds) {
            HisTransBusinessBo businessBo = new HisTransBusinessBo();
            businessBo.setBoId(boId);
            businessBo.setEntityNumber(entityNumber);
            businessBo.setListHisTransVersionBo(new ArrayList<>(8));
            businessBos.put(boId, businessBo);
        }
        // Each written version is filed under its boid, with its prior state or null when it is
        // new.
        for (DynamicObject version : written.values()) {
            HisTransVersionBo versionBo = new HisTransVersionBo();
            versionBo.setVersionId(version.getLong("id"));
            versionBo.setPreVersion(preVersions.get(version.getLong("id")));
            businessBos.get(version.getLong("boid")).getListHisTransVersionBo().add(versionBo);
        }
        hisTransBo.setListHisTransBusinessBo(new ArrayList<>(businessBos.values()));
        HisModelEventService.getInstance().saveEvent(hisTransBo);
        // The id the bo holds after saving is returned so later calls reuse the same event.
        return hisTransBo.getEventId();
    }

    /**
     * 附件：新版本从来源（调用方给出的附件，否则来源记录已有的附件）复制，当前版本与其来源版本保持一致
     */
    public static void processAttachments(String entityNumber, Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos,
                                   List<HisAttachmentSourceIdBo> sources, List<DynamicObject> currents) {
        // A shallow copy is passed, so the map handed to the attachment service is not the
        // caller's map.
        Map<Long, List<HisAttachmentBo>> given = mapHisAttachmentBos == null ? null : new HashMap<>(mapHisAttachmentBos);
        // Copies attachments to new versions first; the second pass then makes each current row
        // match the version named in its sourcevid.
        uploadAttachments(entityNumber, HisAttachmentService.processAttachment(sources, given, entityNumber));
        List<HisAttachmentSourceIdBo> currentSources = new ArrayList<>(currents.size());
        currents.forEach(current -> currentSources.add(new HisAttachmentSourceIdBo(current.getLong("id"), current.getLong("sourcevid"), false)));
        uploadAttachments(entityNumber, HisAttachmentService.processAttachment(currentSources, entityNumber));
    }

    /**
     * Wraps one entity's attachment map and uploads it through HisAttachmentService.
     */
    private static void uploadAttachments(String entityNumber, Map<Long, List<HisAttachmentBo>> attachments) {
        HisAttachmentDataBo hisAttachmentDataBo = new HisAttachmentDataBo();
        hisAttachmentDataBo.setEntityNumber(entityNumber);
        hisAttachmentDataBo.setMapHisAttachmentBos(attachments);
        HisAttachmentService.uploadAttachmentMap(hisAttachmentDataBo);
    }

    /**
     * The data status is always recomputed from the new dates, so every range change also updates
     * the status.
     */
    private static void setRange(DynamicObject version, Date bsed, Date bsled) {
        version.set("bsed", bsed);
        version.set("bsled", bsled);
        version.set("datastatus", HisEffDateCommonService.getInstance().calcDataStatus(bsed, bsled));
    }

    /**
     * 记录版本写入前的数据（本次新建的版本记为null），同一次变动中只记第一次
     */
    private static void keepPreVersion(HRBaseServiceHelper helper, Map<Long, DynamicObject> preVersions, Long id) {
        // containsKey rather than get, so a null recorded for a new version is never replaced by a
        // load.
        if (!preVersions.containsKey(id)) {
            preVersions.put(id, load(helper, Arrays.asList(id)).get(id));
        }
    }

    /**
     * An empty list skips the query; ids that are not found are simply missing from the map.
     */
    private static Map<Long, DynamicObject> load(HRBaseServiceHelper helper, List<Long> ids) {
        Map<Long, DynamicObject> loaded = new HashMap<>(ids.size());
        if (!ids.isEmpty()) {
            for (DynamicObject version : helper.loadDynamicObjectArray(ids.toArray())) {
                loaded.put(version.getLong("id"), version);
            }
        }
        return loaded;
    }

    /**
     * 一条版本写入的结果：被修改的版本、被删除的版本、拆分出的新版本
     */
    public static class HisVersionPlan {

        /**
         * Stored versions whose range was shortened; their status follows the new range.
         */
        private final List<DynamicObject> updated = new ArrayList<>(4);

        private final List<DynamicObject> deleted = new ArrayList<>(4);

        private final List<DynamicObject> added = new ArrayList<>(4);

        /**
         * The id each entry of added was split from, by index; no getter, read only inside
         * HisVersionChangeService.
         */
        private final List<Long> addedSources = new ArrayList<>(4);

        public List<DynamicObject> getUpdated() {
            return updated;
        }

        public List<DynamicObject> getDeleted() {
            return deleted;
        }

        public List<DynamicObject> getAdded() {
            return added;
        }
    }
}
