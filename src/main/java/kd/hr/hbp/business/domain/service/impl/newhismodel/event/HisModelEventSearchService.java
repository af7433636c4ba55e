/*
 * Finds the business events executed after a given event on the same business objects: the event's
 * entities and boids are read from its business events, and every executed, uncancelled business
 * event of those objects with a later operation time is grouped by its event, in time order, into a
 * LaterEventBo with one LaterEventEntityBo per entity.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventEntityBo;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;

public class HisModelEventSearchService {

    private static final Log LOGGER = LogFactory.getLog(HisModelEventSearchService.class);

    private static final String PROJECT = "hrmp-hbp-business";

    private static volatile HisModelEventSearchService hisModelEventSearchService = null;

    private HisModelEventSearchService() {
    }

    /**
     * Lazily creates the single instance, checking for null both before and after taking the class
     * lock.
     */
    public static HisModelEventSearchService getInstance() {
        if (hisModelEventSearchService == null) {
            synchronized (HisModelEventSearchService.class) {
                if (hisModelEventSearchService == null) {
                    hisModelEventSearchService = new HisModelEventSearchService();
                }
            }
        }
        return hisModelEventSearchService;
    }

    /**
     * 查询后继事件：同一批bo上晚于该事件执行且未取消的业务事件，按事件分组
     */
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEventApi(HisSearchLaterEventParam param) {
        // Only a missing parameter or event id is checked here; the group parameters are passed on
        // as given.
        if (param == null || param.getEventId() == null) {
            return HrApiResponse.fail(ResManager.loadKDString("事件id为空", "HisModelEventSearchService_1", PROJECT, new Object[0]));
        }
        DynamicObject eventGroup = HisModelEventDataService.getInstance().getEventGroupDy(param.getEventGroupNumber(),
            param.getResisterEventGroupEntityNumber(), param.getResisterEventGroupAppId());
        if (eventGroup == null) {
            return HrApiResponse.fail(ResManager.loadKDString("未找到事务组", "HisModelEventSearchService_2", PROJECT, new Object[0]));
        }
        // Business events live in the entity named by the group's busevententity, so every later
        // query runs against that entity.
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(eventGroup.getDynamicObject("busevententity").getString("number"));
        Long eventId = param.getEventId();
        HisSearchLaterEventResult result = new HisSearchLaterEventResult();
        // Set up front so that every success return carries an array, empty when nothing later is
        // found.
        result.setLaterEventBoList(new LaterEventBo[0]);
        // The entities and boids touched by the event bound the search for later events.
        Map<String, Set<Long>> entityBoIdMap = HisEventEntityRepository.getBsEventSourceEntityAndBoIds(busiEventHelper, eventId);
        // The cutoff is the event's latest executed operate date, as returned by getOperateDate.
        DynamicObject[] laterBusiEvents = HisEventEntityRepository.queryLaterEvent(busiEventHelper, entityBoIdMap,
            getOperateDate(busiEventHelper, eventId));
        if (laterBusiEvents == null || laterBusiEvents.length == 0) {
            return HrApiResponse.success(result);
        }
        // Sorting by operate date first makes the LinkedHashMap below keep events in the order of
        // their earliest business event.
        Arrays.sort(laterBusiEvents, Comparator.comparing(busiEvent -> busiEvent.getDate("operatedate")));
        Map<Long, Map<String, List<Long>>> laterEvents = new LinkedHashMap<>(16);
        for (DynamicObject busiEvent : laterBusiEvents) {
            // Business events that belong to the given event itself are left out.
            if (busiEvent.getLong("event") == eventId) {
                continue;
            }
            // Groups boids first by event and then by source entity. Example: business events (E2,
            // a, 1), (E3, a, 4), (E2, b, 2) in time order give E2 → {a:[1], b:[2]}, then E3 →
            // {a:[4]}.
            laterEvents.computeIfAbsent(busiEvent.getLong("event"), key -> new LinkedHashMap<>(4))
                .computeIfAbsent(busiEvent.getString("sourceentity"), key -> new ArrayList<>(8)).add(busiEvent.getLong("boid"));
        }
        // Each event group becomes one LaterEventBo with one LaterEventEntityBo per entity, kept
        // in map order.
        List<LaterEventBo> laterEventBos = new ArrayList<>(laterEvents.size());
        for (Map.Entry<Long, Map<String, List<Long>>> laterEvent : laterEvents.entrySet()) {
            List<LaterEventEntityBo> entityBos = new ArrayList<>(laterEvent.getValue().size());
            for (Map.Entry<String, List<Long>> entity : laterEvent.getValue().entrySet()) {
                LaterEventEntityBo entityBo = new LaterEventEntityBo();
                entityBo.setEntityNumber(entity.getKey());
                entityBo.setBoIdList(entity.getValue());
                entityBos.add(entityBo);
            }
            LaterEventBo laterEventBo = new LaterEventBo();
            laterEventBo.setEventId(laterEvent.getKey());
            laterEventBo.setLaterEventEntityBoList(entityBos);
            laterEventBos.add(laterEventBo);
        }
        result.setLaterEventBoList(laterEventBos.toArray(new LaterEventBo[0]));
        LOGGER.info("searchLaterEventApi eventId: {}, later events: {}", eventId, laterEvents.keySet());
        return HrApiResponse.success(result);
    }

    /**
     * 事件的执行时间：其业务事件中最晚的操作时间
     */
    private Date getOperateDate(HRBaseServiceHelper busiEventHelper, Long eventId) {
        // Keeps the latest non-null operate date among the event's executed business events: null
        // followed by D gives D, and a null after D leaves D. The result is null when no business
        // event is executed or every date is null.
        Date operateDate = null;
        for (DynamicObject busiEvent : busiEventHelper.query("operatedate", new QFilter[] {new QFilter("event", "=", eventId),
            new QFilter("status", "=", EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue())})) {
            Date date = busiEvent.getDate("operatedate");
            if (operateDate == null || date != null && date.after(operateDate)) {
                operateDate = date;
            }
        }
        return operateDate;
    }
}
