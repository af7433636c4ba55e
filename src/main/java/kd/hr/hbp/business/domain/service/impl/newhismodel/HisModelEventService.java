/*
 * Records the event trail of history-model version writes. saveEvent writes, in each entity's event
 * group, one event for the whole HisTransBo, one business event per business object and one version
 * event per version; a version event keeps the version's status and dates from before the write
 * (taken from the Bo's pre-image; empty for a version the event creates). The event id is taken from
 * the Bo when set, else a new one is made, and is written back into the Bo.
 * revocationEvent undoes an executed event for listed business objects from that trail: versions the
 * event created become deleted, the others get their previous status and dates back, the current row
 * is rewritten from the version in effect and the business events are marked cancelled by the event.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.timezone.HisTimeZoneService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.writeback.HisWriteBackCurrentService;
import kd.hr.hbp.business.domain.util.HisModelNonEventUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisModelEventService {

    /**
     * Logs how many versions a revocation restored and when there is nothing to revoke.
     */
    private static final Log LOGGER = LogFactory.getLog(HisModelEventService.class);

    private static final String PROJECT = "hrmp-hbp-business";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HisModelEventService hisModelEventService = null;

    private HisModelEventService() {
    }

    public static HisModelEventService getInstance() {
        if (hisModelEventService == null) {
            synchronized (HisModelEventService.class) {
                if (hisModelEventService == null) {
                    hisModelEventService = new HisModelEventService();
                }
            }
        }
        return hisModelEventService;
    }

    /**
     * 保存事件：事件、业务事件、版本事件
     */
    public void saveEvent(HisTransBo hisTransBo) {
        // Business Bos are grouped by entity number, and LinkedHashMap keeps the groups in their
        // first-appearance order, so event groups are written in input order.
        Map<String, List<HisTransBusinessBo>> entityToBusinessBos = new LinkedHashMap<>(16);
        for (HisTransBusinessBo businessBo : hisTransBo.getListHisTransBusinessBo()) {
            entityToBusinessBos.computeIfAbsent(businessBo.getEntityNumber(), key -> new ArrayList<>()).add(businessBo);
        }
        // A missing event id is passed on as 0; the id returned by the first group is passed to
        // the next, so all groups are written under one event.
        Long eventId = hisTransBo.getEventId() == null ? 0L : hisTransBo.getEventId();
        for (Map.Entry<String, List<HisTransBusinessBo>> entry : entityToBusinessBos.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            List<DynamicObject> businessObjects = new ArrayList<>(entry.getValue().size());
            // The map mixes key types: the "eventbatchtype" string and each boid (a Long), which
            // maps to that business object's version list.
            Map<Object, Object> effectRelMap = new HashMap<>(16);
            effectRelMap.put("eventbatchtype", hisTransBo.getTransBatchType());
            Map<Long, DynamicObject> preVersions = new HashMap<>(16);
            for (HisTransBusinessBo businessBo : entry.getValue()) {
                DynamicObject businessObject = helper.generateEmptyDynamicObject();
                // The business object row carries only id and boid, both set to the boid.
                businessObject.set("id", businessBo.getBoId());
                businessObject.set("boid", businessBo.getBoId());
                businessObjects.add(businessObject);
                List<Map<String, Object>> relList = new ArrayList<>(businessBo.getListHisTransVersionBo().size());
                for (HisTransVersionBo versionBo : businessBo.getListHisTransVersionBo()) {
                    Map<String, Object> relMap = new HashMap<>(4);
                    relMap.put("id", versionBo.getVersionId());
                    // A version with no pre-image gets an empty status; revocation reads that
                    // empty status as a version the event created and marks it deleted.
                    relMap.put("datastatus", versionBo.getPreVersion() == null ? "" : versionBo.getPreVersion().getString("datastatus"));
                    relList.add(relMap);
                    // Pre-images of all business objects of the entity are collected by version
                    // id, so a version id listed twice keeps the last one.
                    preVersions.put(versionBo.getVersionId(), versionBo.getPreVersion());
                }
                effectRelMap.put(businessBo.getBoId(), relList);
            }
            Map<String, Object> result = HisModelNonEventUtil.saveNonDatasEvent(entry.getKey(),
                businessObjects.toArray(new DynamicObject[0]), effectRelMap, eventId);
            // The returned map must hold the event id as a Long; it becomes the id for the
            // following groups and for the Bo.
            eventId = (Long) result.get("eventId");
            // Dates are patched after the events are saved, because only then do the version
            // events exist to be queried.
            savePreVersionDates(entry.getKey(), eventId, preVersions);
        }
        hisTransBo.setEventId(eventId);
    }

    /**
     * 版本事件记录写入前的生效、失效日期
     */
    private void savePreVersionDates(String entityNumber, Long eventId, Map<Long, DynamicObject> preVersions) {
        DynamicObject eventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("busevententity").getString("number"));
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("hisevententity").getString("number"));
        List<Long> busiEventIds = new ArrayList<>(16);
        // The business events of this event and entity give the ids that narrow the version events
        // to this write.
        for (DynamicObject busiEvent : busiEventHelper.query("id", new QFilter[] {new QFilter("event", "=", eventId),
            new QFilter("sourceentity", "=", entityNumber)})) {
            busiEventIds.add(busiEvent.getLong("id"));
        }
        DynamicObject[] hisEvents = hisEventHelper.query("vid,prebsed,prebsled", new QFilter[] {
            new QFilter("busievent", "in", busiEventIds), new QFilter("vid", "in", new ArrayList<>(preVersions.keySet()))});
        for (DynamicObject hisEvent : hisEvents) {
            DynamicObject preVersion = preVersions.get(hisEvent.getLong("vid"));
            // Only entities with a bsed property get dates; without a pre-image prebsed and
            // prebsled stay unset, which revocation reads as a version with no earlier dates.
            if (preVersion != null && preVersion.getDynamicObjectType().getProperties().containsKey("bsed")) {
                hisEvent.set("prebsed", preVersion.getDate("bsed"));
                hisEvent.set("prebsled", preVersion.getDate("bsled"));
            }
        }
        // Every version event found is saved again, including those whose dates were not changed.
        hisEventHelper.save(hisEvents);
    }

    /**
     * 撤销事件：按事件的版本事件恢复所列bo的版本，重写当前版本，并标记业务事件已取消
     */
    public void revocationEvent(HisTransRevocationListBo hisTransRevocationListBo) {
        if (hisTransRevocationListBo == null || hisTransRevocationListBo.getEventId() == null
            || hisTransRevocationListBo.getListHisTransRevocationBo() == null) {
            // The check covers the list and event id only; an entry with no entity number or boids
            // is skipped later instead of failing.
            throw new KDBizException(ResManager.loadKDString("撤销参数为空", "HisModelEventService_1", PROJECT, new Object[0]));
        }
        // All entities are revoked in one transaction; a runtime failure on any of them marks it
        // for rollback and is rethrown, so earlier entities are not left half revoked.
        try (TXHandle txHandle = TX.required()) {
            try {
                for (HisTransRevocationBo revocationBo : hisTransRevocationListBo.getListHisTransRevocationBo()) {
                    revokeEntity(hisTransRevocationListBo, revocationBo);
                }
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void revokeEntity(HisTransRevocationListBo listBo, HisTransRevocationBo revocationBo) {
        String entityNumber = revocationBo.getEntityNumber();
        List<Long> boIds = revocationBo.getBoId();
        if (HRStringUtils.isEmpty(entityNumber) || boIds == null || boIds.isEmpty()) {
            return;
        }
        Long eventId = listBo.getEventId();
        // Without a registered group entity number and app id the entity's own group is used;
        // otherwise the registered entity number is passed, even when only the app id was given.
        String groupEntityNumber = HRStringUtils.isEmpty(listBo.getResisterEventGroupEntityNumber())
            && HRStringUtils.isEmpty(listBo.getResisterEventGroupAppId()) ? entityNumber : listBo.getResisterEventGroupEntityNumber();
        DynamicObject eventGroup = HisModelEventDataService.getInstance().getEventGroupDy(listBo.getEventGroupNumber(),
            groupEntityNumber, listBo.getResisterEventGroupAppId());
        if (eventGroup == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%s没有可用的事务组。", "HisModelEventService_2",
                PROJECT, new Object[0]), entityNumber));
        }
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("busevententity").getString("number"));
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("hisevententity").getString("number"));
        // Only executed business events with no cancelling event are picked, so a second
        // revocation of the same event finds nothing and returns after logging.
        DynamicObject[] busiEvents = busiEventHelper.query("id,boid,operatedate,canceledeventid", new QFilter[] {
            new QFilter("event", "=", eventId), new QFilter("sourceentity", "=", entityNumber),
            new QFilter("boid", "in", boIds),
            new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue()),
            new QFilter("canceledeventid", "=", 0L)});
        if (busiEvents.length == 0) {
            LOGGER.info("revocationEvent nothing to revoke, eventId: {}, entityNumber: {}", eventId, entityNumber);
            return;
        }
        Date operateDate = null;
        List<Long> busiEventIds = new ArrayList<>(busiEvents.length);
        Set<Long> revokedBoIds = new HashSet<>(busiEvents.length);
        for (DynamicObject busiEvent : busiEvents) {
            busiEventIds.add(busiEvent.getLong("id"));
            revokedBoIds.add(busiEvent.getLong("boid"));
            Date date = busiEvent.getDate("operatedate");
            // The latest operate date is kept; for dates null, d1, d2 with d2 after d1 it becomes
            // null, then d1, then d2, and if all are null the later-event check is skipped.
            if (operateDate == null || date != null && date.after(operateDate)) {
                operateDate = date;
            }
        }
        // The later-event check runs before any version is written, so a refused revocation
        // changes nothing.
        if (operateDate != null && HisEventEntityRepository.existsLaterEvent(busiEventHelper, entityNumber,
            new ArrayList<>(revokedBoIds), operateDate)) {
            throw new KDBizException(String.format(ResManager.loadKDString("实体%s的数据在该事件之后已有其他事件，不能撤销。",
                "HisModelEventService_3", PROJECT, new Object[0]), entityNumber));
        }
        restoreVersions(new HRBaseServiceHelper(entityNumber), revokedBoIds,
            hisEventHelper.query("vid,prestatus,prebsed,prebsled", new QFilter[] {new QFilter("busievent", "in", busiEventIds)}));
        // The business events are marked cancelled by this event only after the versions are
        // restored.
        for (DynamicObject busiEvent : busiEvents) {
            busiEvent.set("canceledeventid", eventId);
        }
        busiEventHelper.save(busiEvents);
    }

    /**
     * 版本恢复为事件前的状态和日期，事件新建的版本置为已删除，再用生效中的版本重写当前版本
     */
    private void restoreVersions(HRBaseServiceHelper helper, Set<Long> boIds, DynamicObject[] hisEvents) {
        Map<Long, DynamicObject> hisEventByVid = new HashMap<>(hisEvents.length);
        for (DynamicObject hisEvent : hisEvents) {
            hisEventByVid.put(hisEvent.getLong("vid"), hisEvent);
        }
        // With no version events there is nothing to restore, and the current rows are left as
        // they are.
        if (hisEventByVid.isEmpty()) {
            return;
        }
        DynamicObject[] versions = helper.loadDynamicObjectArray(hisEventByVid.keySet().toArray());
        // Line-time entities are recognised by a bsed property; they alone have dates to restore
        // and a current row rebuilt by writeBackCurrent.
        boolean lineTime = helper.generateEmptyDynamicObject().getDynamicObjectType().getProperties().containsKey("bsed");
        List<DynamicObject> restored = new ArrayList<>(versions.length);
        Set<Long> createdCurrentIds = new HashSet<>(boIds.size());
        for (DynamicObject version : versions) {
            DynamicObject hisEvent = hisEventByVid.get(version.getLong("id"));
            String preStatus = hisEvent.getString("prestatus");
            // Current rows of a line-time entity are rebuilt afterwards instead of restored; one
            // the event created is noted by its id, which is the boid since the current row is
            // later loaded by boid as its key.
            if (lineTime && version.getBoolean("iscurrentversion")) {
                if (HRStringUtils.isEmpty(preStatus)) {
                    createdCurrentIds.add(version.getLong("id"));
                }
                continue;
            }
            // Versions the event created become deleted; the others get their old status back and,
            // where a start date was recorded, both old dates, with a null old end meaning
            // open-ended.
            if (HRStringUtils.isEmpty(preStatus)) {
                version.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
            } else {
                version.set("datastatus", preStatus);
                if (lineTime && hisEvent.getDate("prebsed") != null) {
                    version.set("bsed", hisEvent.getDate("prebsed"));
                    version.set("bsled", hisEvent.getDate("prebsled"));
                }
            }
            // Each changed version is stamped with modify info before saving.
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(version);
            restored.add(version);
        }
        if (lineTime) {
            // Plan start dates are set for the restored line-time versions, apart from those
            // canNotUpdatePlanBsedSet returns.
            HisTimeZoneService.getInstance().initPlanBsedByList(restored,
                HisTimeZoneService.getInstance().canNotUpdatePlanBsedSet(helper, restored.toArray(new DynamicObject[0])));
        }
        helper.save(restored.toArray(new DynamicObject[0]));
        if (!lineTime) {
            // Non-line-time entities rewrite the current row from the effecting history version
            // and stop here.
            writeBackNonLineTimeCurrents(helper, boIds);
            return;
        }
        for (Long boId : boIds) {
            DynamicObject current = HisVersionChangeService.getInstance().writeBackCurrent(helper, boId, new HashMap<>(4));
            // A null result for a business object the event created means no version remains, so
            // its current row is also deleted; an object that existed before is left as
            // writeBackCurrent returned it.
            if (current == null && createdCurrentIds.contains(boId)) {
                // 事件新建的对象没有可用版本时，当前版本同样置为已删除
                for (DynamicObject created : helper.loadDynamicObjectArray(new Object[] {boId})) {
                    created.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
                    DynamicObjectCommonService.getInstance().setSimpleModifyInfo(created);
                    helper.saveOne(created);
                }
            }
        }
        LOGGER.info("revocationEvent restored {} versions of boIds: {}", restored.size(), boIds);
    }

    /**
     * 非时序实体：当前版本用恢复后生效中的历史版本重写
     */
    private void writeBackNonLineTimeCurrents(HRBaseServiceHelper helper, Set<Long> boIds) {
        for (Long boId : boIds) {
            // The first effecting history row found is taken, as the load has no sort; when there
            // is none, or no current row with the boid as key, the boid is skipped.
            DynamicObject[] effecting = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "=", boId),
                new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())});
            DynamicObject[] found = helper.loadDynamicObjectArray(new Object[] {boId});
            if (effecting.length == 0 || found.length == 0) {
                continue;
            }
            HRDynamicObjectUtils.copy(effecting[0], found[0], HisWriteBackCurrentService.getInstance().getBaseIgnoreKeys(), true);
            // sourcevid records which history version the current row was copied from.
            found[0].set("sourcevid", effecting[0].getLong("id"));
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(found[0]);
            helper.saveOne(found[0]);
        }
    }
}
