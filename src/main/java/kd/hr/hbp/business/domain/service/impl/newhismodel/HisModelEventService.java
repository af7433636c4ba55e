/*
 * Records the event trail of history-model version writes. saveEvent writes, in each entity's event
 * group, one event for the whole HisTransBo, one business event per business object and one version
 * event per version; a version event keeps the version's status and dates from before the write
 * (taken from the Bo's pre-image; empty for a version the event creates). The event id is taken from
 * the Bo when set, else a new one is made, and is written back into the Bo.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.util.HisModelNonEventUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelEventService {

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
        Map<String, List<HisTransBusinessBo>> entityToBusinessBos = new LinkedHashMap<>(16);
        for (HisTransBusinessBo businessBo : hisTransBo.getListHisTransBusinessBo()) {
            entityToBusinessBos.computeIfAbsent(businessBo.getEntityNumber(), key -> new ArrayList<>()).add(businessBo);
        }
        Long eventId = hisTransBo.getEventId() == null ? 0L : hisTransBo.getEventId();
        for (Map.Entry<String, List<HisTransBusinessBo>> entry : entityToBusinessBos.entrySet()) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entry.getKey());
            List<DynamicObject> businessObjects = new ArrayList<>(entry.getValue().size());
            Map<Object, Object> effectRelMap = new HashMap<>(16);
            effectRelMap.put("eventbatchtype", hisTransBo.getTransBatchType());
            Map<Long, DynamicObject> preVersions = new HashMap<>(16);
            for (HisTransBusinessBo businessBo : entry.getValue()) {
                DynamicObject businessObject = helper.generateEmptyDynamicObject();
                businessObject.set("id", businessBo.getBoId());
                businessObject.set("boid", businessBo.getBoId());
                businessObjects.add(businessObject);
                List<Map<String, Object>> relList = new ArrayList<>(businessBo.getListHisTransVersionBo().size());
                for (HisTransVersionBo versionBo : businessBo.getListHisTransVersionBo()) {
                    Map<String, Object> relMap = new HashMap<>(4);
                    relMap.put("id", versionBo.getVersionId());
                    relMap.put("datastatus", versionBo.getPreVersion() == null ? "" : versionBo.getPreVersion().getString("datastatus"));
                    relList.add(relMap);
                    preVersions.put(versionBo.getVersionId(), versionBo.getPreVersion());
                }
                effectRelMap.put(businessBo.getBoId(), relList);
            }
            Map<String, Object> result = HisModelNonEventUtil.saveNonDatasEvent(entry.getKey(),
                businessObjects.toArray(new DynamicObject[0]), effectRelMap, eventId);
            eventId = (Long) result.get("eventId");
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
        for (DynamicObject busiEvent : busiEventHelper.query("id", new QFilter[] {new QFilter("event", "=", eventId),
            new QFilter("sourceentity", "=", entityNumber)})) {
            busiEventIds.add(busiEvent.getLong("id"));
        }
        DynamicObject[] hisEvents = hisEventHelper.query("vid,prebsed,prebsled", new QFilter[] {
            new QFilter("busievent", "in", busiEventIds), new QFilter("vid", "in", new ArrayList<>(preVersions.keySet()))});
        for (DynamicObject hisEvent : hisEvents) {
            DynamicObject preVersion = preVersions.get(hisEvent.getLong("vid"));
            if (preVersion != null && preVersion.getDynamicObjectType().getProperties().containsKey("bsed")) {
                hisEvent.set("prebsed", preVersion.getDate("bsed"));
                hisEvent.set("prebsled", preVersion.getDate("bsled"));
            }
        }
        hisEventHelper.save(hisEvents);
    }
}
