package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDiscardServiceTest {

    private static final String OTHER = "t_hismodel_b";

    @Before
    public void setUp() {
        MemoryStore.clear();
        HisTestData.registerEventGroup(ENTITY);
        saved(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
        saved(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"));
        saved(row(100L, 100L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
        saved(row(200L, 200L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
    }

    private static HisDiscardApiBo discard(String entityNumber, Set<Long> boIds) {
        HisDiscardApiBo bo = new HisDiscardApiBo();
        bo.setEntityNumber(entityNumber);
        bo.setBoIdSet(boIds);
        return bo;
    }

    private static Set<String> statuses(String entityNumber, long boId) {
        Set<String> statuses = new TreeSet<>();
        for (DynamicObject dy : new HRBaseServiceHelper(entityNumber).query("datastatus", new QFilter[] {new QFilter("boid", "=", boId)})) {
            statuses.add(dy.getString("datastatus"));
        }
        return statuses;
    }

    @Test
    public void discardMarksEveryRowOfTheBoAndTagsItWithTheEvent() {
        HisDiscardApiBo bo = discard(ENTITY, Collections.singleton(100L));
        bo.setEventId(5L);
        HisDiscardService.getInstance().discardBoData(bo);

        assertEquals(Collections.singleton("-3"), statuses(ENTITY, 100L));
        assertEquals(Collections.singleton("1"), statuses(ENTITY, 200L));
        DynamicObject busiEvent = new HRBaseServiceHelper("hrcs_busievent").queryOne("id,boid", new QFilter("event", "=", 5L));
        assertEquals(100L, busiEvent.getLong("boid"));
        Set<String> preStatuses = new HashSet<>();
        DynamicObject[] versionEvents = new HRBaseServiceHelper("hrcs_versionevent").query("prestatus",
            new QFilter[] {new QFilter("busievent", "=", busiEvent.getLong("id"))});
        Arrays.stream(versionEvents).forEach(dy -> preStatuses.add(dy.getString("prestatus")));
        assertEquals(3, versionEvents.length);
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), preStatuses);
    }

    @Test
    public void aBatchDiscardsSeveralEntitiesTogetherOrNothing() {
        HisTestData.registerEventGroup(OTHER);
        DynamicObject other = new HRBaseServiceHelper(OTHER).generateEmptyDynamicObject();
        other.set("id", 300L);
        other.set("boid", 300L);
        other.set("datastatus", "1");
        saved(other);
        HisBatchDiscardApiBo batch = new HisBatchDiscardApiBo();
        batch.setListHisDiscardApiBo(Arrays.asList(discard(ENTITY, Collections.singleton(100L)), discard(OTHER, Collections.emptySet())));
        try {
            HisDiscardService.getInstance().batchDiscardBoData(batch);
            fail();
        } catch (KDBizException e) {
            assertEquals("boid数据为空", e.getMessage());
        }
        assertEquals(new TreeSet<>(Arrays.asList("1", "2")), statuses(ENTITY, 100L));

        batch.setListHisDiscardApiBo(Arrays.asList(discard(ENTITY, Collections.singleton(100L)), discard(OTHER, Collections.singleton(300L))));
        HisDiscardService.getInstance().batchDiscardBoData(batch);
        assertEquals(Collections.singleton("-3"), statuses(ENTITY, 100L));
        assertEquals(Collections.singleton("-3"), statuses(OTHER, 300L));
    }
}
