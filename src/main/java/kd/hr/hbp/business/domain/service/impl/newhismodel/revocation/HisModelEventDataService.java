/*
 * Reads the event data of history-model entities: the event group that records an entity's
 * events, which is the group registered for the entity or else its application's default group,
 * or the group named by its number, or an application's default group.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.revocation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Double-checked locking builds one shared instance; volatile lets a thread that skips the
 * synchronized block see a fully constructed object rather than a half-built one.
 */
public class HisModelEventDataService {

    private static final Log LOGGER = LogFactory.getLog(HisModelEventDataService.class);

    private static volatile HisModelEventDataService hisModelEventDataService = null;

    public static HisModelEventDataService getInstance() {
        if (hisModelEventDataService == null) {
            synchronized (HisModelEventDataService.class) {
                if (hisModelEventDataService == null) {
                    hisModelEventDataService = new HisModelEventDataService();
                }
            }
        }
        return hisModelEventDataService;
    }

    /**
     * 获取实体的事务组，实体未注册时取应用的默认事务组，都没有时返回null
     */
    public DynamicObject getEventGroupDyByEntity(String entityNumber) {
        // The EventGroupService lookups take a list, so the one entity number is wrapped in an
        // immutable list of one, which is reused for the fallback lookup below.
        List<String> entityNumbers = Collections.singletonList(entityNumber);
        Map<String, DynamicObject> eventGroupMap = EventGroupService.getInstance().getEntityToEventMap(entityNumbers);
        DynamicObject eventGroup = eventGroupMap.get(entityNumber);
        // A null here means that either no hrcs_entityevent row names the entity or its group
        // number matched no hrcs_evententityreg row; only then is the application's default group
        // tried.
        if (eventGroup == null) {
            Map<String, String> entityToAppMap = EventGroupService.getInstance().getEntityToAppMap(entityNumbers);
            // When the application id is empty, getAppDefaultEventMap skips the entry, so this get
            // yields null and the method returns null.
            eventGroup = EventGroupService.getInstance().getAppDefaultEventMap(entityToAppMap).get(entityNumber);
        }
        // Only the group number is logged, or null when no group was found.
        LOGGER.info("getEventGroupDyByEntity entityNumber: {}, eventGroup: {}", entityNumber,
                eventGroup == null ? null : eventGroup.getString("number"));
        return eventGroup;
    }

    /**
     * 获取事务组：有事务组编号时按编号取，否则取实体的事务组，再否则取应用的默认事务组，都没有时返回null
     */
    public DynamicObject getEventGroupDy(String eventGroupNumber, String entityNumber, String appId) {
        // A given group number wins even when an entity number is also passed; the result is
        // whatever the repository returns for that number.
        if (HRStringUtils.isNotEmpty(eventGroupNumber)) {
            return HisEventEntityRepository.getEventGroupByNumber(eventGroupNumber);
        }
        if (HRStringUtils.isEmpty(entityNumber)) {
            // The map's key and value are both the app id: getAppDefaultEventMap filters on the
            // value and stores the result under the key, so it can be read back by appId. An empty
            // appId is skipped and gives null.
            return EventGroupService.getInstance().getAppDefaultEventMap(Collections.singletonMap(appId, appId)).get(appId);
        }
        return getEventGroupDyByEntity(entityNumber);
    }
}
