/*
 * Finds the event group (transaction group) that records the events of a history-model entity.
 * An entity is linked to a group by a row of hrcs_entityevent (group number and entity); the group
 * itself is a row of hrcs_evententityreg naming its event, business-event and version-event
 * entities. An application may also mark one group as its default, used for entities that have no
 * group of their own. Every map returned is empty, never null, when nothing is found.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class EventGroupService {

    private static final String EVENT_GROUP_ENTITY = "hrcs_evententityreg";

    private static final String ENTITY_EVENT_ENTITY = "hrcs_entityevent";

    private static final String EVENT_GROUP_FIELDS = "number,evententity,busevententity,hisevententity,bizapp,isappdefault";

    private static volatile EventGroupService eventGroupService = null;

    public static EventGroupService getInstance() {
        if (eventGroupService == null) {
            synchronized (EventGroupService.class) {
                if (eventGroupService == null) {
                    eventGroupService = new EventGroupService();
                }
            }
        }
        return eventGroupService;
    }

    /**
     * 实体对应注册的事务组
     */
    public Map<String, DynamicObject> getEntityToEventMap(List<String> entityNumbers) {
        Map<String, DynamicObject> entityToEventMap = new HashMap<>(16);
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return entityToEventMap;
        }
        DynamicObject[] entityEvents = new HRBaseServiceHelper(ENTITY_EVENT_ENTITY).query("number,entity",
                new QFilter[]{new QFilter("entity.number", "in", entityNumbers)});
        HRBaseServiceHelper eventGroupHelper = new HRBaseServiceHelper(EVENT_GROUP_ENTITY);
        for (DynamicObject entityEvent : entityEvents) {
            DynamicObject entity = entityEvent.getDynamicObject("entity");
            if (entity == null || entityToEventMap.containsKey(entity.getString("number"))) {
                continue;
            }
            DynamicObject eventGroup = eventGroupHelper.queryOne(EVENT_GROUP_FIELDS,
                    new QFilter("number", "=", entityEvent.getString("number")));
            if (eventGroup != null) {
                entityToEventMap.put(entity.getString("number"), eventGroup);
            }
        }
        return entityToEventMap;
    }

    /**
     * 实体所属应用
     */
    public Map<String, String> getEntityToAppMap(List<String> entityNumbers) {
        Map<String, String> entityToAppMap = new HashMap<>(16);
        if (entityNumbers == null) {
            return entityToAppMap;
        }
        for (String entityNumber : entityNumbers) {
            entityToAppMap.put(entityNumber, BizAppServiceHelp.getAppIdByFormNum(entityNumber));
        }
        return entityToAppMap;
    }

    /**
     * 实体所属应用的默认事务组
     */
    public Map<String, DynamicObject> getAppDefaultEventMap(Map<String, String> entityToAppMap) {
        Map<String, DynamicObject> appDefaultEventMap = new HashMap<>(16);
        if (entityToAppMap == null || entityToAppMap.isEmpty()) {
            return appDefaultEventMap;
        }
        HRBaseServiceHelper eventGroupHelper = new HRBaseServiceHelper(EVENT_GROUP_ENTITY);
        for (Map.Entry<String, String> entry : entityToAppMap.entrySet()) {
            if (HRStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            DynamicObject eventGroup = eventGroupHelper.queryOne(EVENT_GROUP_FIELDS,
                    new QFilter("bizapp", "=", entry.getValue()), new QFilter("isappdefault", "=", Boolean.TRUE));
            if (eventGroup != null) {
                appDefaultEventMap.put(entry.getKey(), eventGroup);
            }
        }
        return appDefaultEventMap;
    }
}
