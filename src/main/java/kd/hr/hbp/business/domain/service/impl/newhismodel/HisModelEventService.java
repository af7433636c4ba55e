/*
 * Records the event trail of history-model version writes. saveEvent writes, in each entity's event
 * group, one event for the whole HisTransBo, one business event per business object and one version
 * event per version, each version event keeping the version's stored status from before the write as
 * its prestatus (empty for a version the event creates). Call it before the versions are saved. The
 * event id is taken from the Bo when set, else a new one is made, and is written back into the Bo.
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
            for (HisTransBusinessBo businessBo : entry.getValue()) {
                DynamicObject businessObject = helper.generateEmptyDynamicObject();
                businessObject.set("id", businessBo.getBoId());
                businessObject.set("boid", businessBo.getBoId());
                businessObjects.add(businessObject);
                effectRelMap.put(businessBo.getBoId(), getVersionRelList(helper, businessBo.getListHisTransVersionBo()));
            }
            Map<String, Object> result = HisModelNonEventUtil.saveNonDatasEvent(entry.getKey(),
                businessObjects.toArray(new DynamicObject[0]), effectRelMap, eventId);
            eventId = (Long) result.get("eventId");
        }
        hisTransBo.setEventId(eventId);
    }

    private List<Map<String, Object>> getVersionRelList(HRBaseServiceHelper helper, List<HisTransVersionBo> versionBos) {
        List<Long> versionIds = new ArrayList<>(versionBos.size());
        versionBos.forEach(versionBo -> versionIds.add(versionBo.getVersionId()));
        Map<Long, String> storedStatus = new HashMap<>(16);
        for (DynamicObject stored : helper.query("id,datastatus", new QFilter[] {new QFilter("id", "in", versionIds)})) {
            storedStatus.put(stored.getLong("id"), stored.getString("datastatus"));
        }
        List<Map<String, Object>> relList = new ArrayList<>(versionIds.size());
        for (Long versionId : versionIds) {
            Map<String, Object> relMap = new HashMap<>(4);
            relMap.put("id", versionId);
            relMap.put("datastatus", storedStatus.getOrDefault(versionId, ""));
            relList.add(relMap);
        }
        return relList;
    }
}
