/*
 * Tests the search for events made later on the same objects as a given event, and shows that
 * revoking such an event drops it from the results. setUp stores boid 100 as one open-ended
 * version V0001 plus its flagged row. The change helper submits a new dated row through
 * hisVersionChange and returns the event id it produced. The search helper asks for later events
 * of an event within the entity's event group and fails the test if the response is not
 * successful. The calls run in order, because each change builds on the versions the one before it
 * left.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.event;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventEntityBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class HisModelEventSearchServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        HisTestData.registerEventGroup(ENTITY);
        // The open end comes from the service's own far-future date, so the stored rows match what
        // version changes write.
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);
        saved(row(101L, 100L, false, date(2020, 1, 1), date2999, "1", "V0001"));
        saved(row(100L, 100L, true, date(2020, 1, 1), date2999, "1", ""));
    }

    /**
     * Only boid and start date are set; id 0 and the empty status and version leave the service to
     * work those out.
     */
    private static long change(Date bsed) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {row(0L, 100L, false, bsed, null, "", "")});
        return HisModelController.getInstance().hisVersionChange(param).getData().getEventId();
    }

    private static LaterEventBo[] search(long eventId) {
        HisSearchLaterEventParam param = new HisSearchLaterEventParam();
        param.setEventId(eventId);
        // The group is looked up under this number, the same number the second test finds in
        // hrcs_evententityreg.
        param.setEventGroupNumber("G_" + ENTITY);
        HrApiResponse<HisSearchLaterEventResult> response = HisModelController.getInstance().searchLaterEvent(param);
        assertTrue(response.getErrorMessage(), response.isSuccess());
        return response.getData().getLaterEventBoList();
    }

    @Test
    public void theLaterEventOnTheSameObjectIsListedUntilItIsRevoked() {
        long first = change(date(2023, 1, 1));
        HRBaseServiceHelper busiEvents = new HRBaseServiceHelper("hrcs_busievent");
        DynamicObject[] firstRows = busiEvents.query("operatedate", new QFilter[] {new QFilter("event", "=", first)});
        // The first event's operate date is moved an hour back, so the second change, made moments
        // later, clearly falls after it.
        firstRows[0].set("operatedate", new Date(System.currentTimeMillis() - 3600_000L));
        busiEvents.save(firstRows);
        long second = change(date(2024, 1, 1));

        LaterEventBo[] later = search(first);
        // There is exactly one later event: the second change on boid 100.
        assertEquals(1, later.length);
        assertEquals(Long.valueOf(second), later[0].getEventId());
        LaterEventEntityBo entityBo = later[0].getLaterEventEntityBoList().get(0);
        assertEquals(ENTITY, entityBo.getEntityNumber());
        assertEquals(Collections.singletonList(100L), entityBo.getBoIdList());
        // Nothing was done after the second event, so searching from it finds nothing.
        assertEquals(0, search(second).length);

        // The revocation names the entity and the boids, wrapped in a list and keyed by the event
        // being revoked.
        HisTransRevocationBo bo = new HisTransRevocationBo();
        bo.setEntityNumber(ENTITY);
        bo.setBoId(Collections.singletonList(100L));
        HisTransRevocationListBo revocation = new HisTransRevocationListBo();
        revocation.setEventId(second);
        revocation.setListHisTransRevocationBo(Collections.singletonList(bo));
        HisModelController.getInstance().revocationEvent(revocation);
        // Once it is revoked, the second event no longer counts as later than the first.
        assertEquals(0, search(first).length);
    }

    @Test
    public void theEventGroupIsFoundByItsApplicationAlone() {
        HRBaseServiceHelper groups = new HRBaseServiceHelper("hrcs_evententityreg");
        // Loads the group row created at registration and makes it the default group of
        // application APP1.
        DynamicObject group = groups.loadDynamicObject(new QFilter("number", "=", "G_" + ENTITY));
        group.set("bizapp", "APP1");
        group.set("isappdefault", true);
        groups.saveOne(group);
        HisSearchLaterEventParam param = new HisSearchLaterEventParam();
        param.setEventId(change(date(2023, 1, 1)));
        // No group number is given this time, so the search has to reach the group through the
        // application id alone.
        param.setResisterEventGroupAppId("APP1");

        HrApiResponse<HisSearchLaterEventResult> response = HisModelController.getInstance().searchLaterEvent(param);

        assertTrue(response.getErrorMessage(), response.isSuccess());
    }
}
