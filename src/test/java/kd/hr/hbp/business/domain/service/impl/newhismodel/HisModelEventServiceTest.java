/*
 * Drives event revocation through HisModelController against the data seeded for business object
 * 100. Each test first records a change event with hisVersionChange or noLineTimeHisVersionChange.
 * It then wraps the returned event id with revocation, passes it to revocationEvent, and inspects
 * the history versions, the current row and the hrcs_busievent rows. The static helpers all share
 * the store filled by setUp. change and nonLineChange return the event id that revocation needs,
 * and backdate must run between two changes when a test needs the earlier event to be strictly
 * older.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelEventServiceTest {

    /**
     * Reads and loads rows of the shared test entity; versions() and the current-row checks both
     * go through it.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * Open end date written for a row without bsled; the restored versions and the current row are
     * compared against it.
     */
    private final Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);

    @Before
    public void setUp() {
        // The assertions below expect boid 100 to start with one history version (id 101) from
        // 2020-01-01 with an open end, and a current row with id 100.
        HisTestData.storeOpenBo();
    }

    /** A line-time change of boid 100 from bsed on (H1); returns its event id. */
    static long change(Date bsed, String name) {
        // The row has id 0 and empty status and version strings, so the stored values after the
        // call come from the service; only the name differs from the seeded data, which lets a
        // revocation be checked by the name coming back empty.
        DynamicObject row = row(0L, 100L, false, bsed, null, "", "");
        row.set("name", name);
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {row});
        return HisModelController.getInstance().hisVersionChange(param).getData().getEventId();
    }

    /** Moves the business events of an event an hour back, so later events are strictly later. */
    static void backdate(long eventId) {
        // Every hrcs_busievent row tied to the event gets the same operatedate, 3,600,000 ms
        // before now, so an event recorded right afterwards orders after it.
        HRBaseServiceHelper busiEvents = new HRBaseServiceHelper("hrcs_busievent");
        DynamicObject[] rows = busiEvents.query("operatedate", new QFilter[] {new QFilter("event", "=", eventId)});
        Arrays.stream(rows).forEach(row -> row.set("operatedate", new Date(System.currentTimeMillis() - 3600_000L)));
        busiEvents.save(rows);
    }

    /**
     * Builds a revocation of eventId limited to boid 100 of the shared entity; a caller revoking
     * another entity must overwrite the entity number on the single inner element.
     */
    static HisTransRevocationListBo revocation(long eventId) {
        HisTransRevocationBo bo = new HisTransRevocationBo();
        bo.setEntityNumber(ENTITY);
        bo.setBoId(Collections.singletonList(100L));
        HisTransRevocationListBo listBo = new HisTransRevocationListBo();
        listBo.setEventId(eventId);
        listBo.setListHisTransRevocationBo(Collections.singletonList(bo));
        return listBo;
    }

    /**
     * Lists only history rows (iscurrentversion false) of boid 100, sorted by the hisversion text;
     * the zero-padded numbers make V0001 sort before V0002, so index 0 is the oldest version.
     */
    private DynamicObject[] versions() {
        DynamicObject[] versions = helper.query("id,hisversion,bsed,bsled,datastatus,name", new QFilter[] {
            new QFilter("boid", "=", 100L), new QFilter("iscurrentversion", "=", false)});
        Arrays.sort(versions, Comparator.comparing(v -> v.getString("hisversion")));
        return versions;
    }

    @Test
    public void revocationPutsTheVersionsAndTheCurrentRowBackAndCancelsTheBusinessEvent() {
        // A change from 2023-01-01 cuts the seeded 2020 version, so before the revocation boid 100
        // has two versions and a current row named B.
        long eventId = change(date(2023, 1, 1), "B");

        HisModelController.getInstance().revocationEvent(revocation(eventId));

        DynamicObject[] versions = versions();
        // The revoked V0002 is kept with status -2 rather than removed, which is why two rows
        // remain; V0001 gets back its open end and status 1.
        assertEquals(2, versions.length);
        assertEquals(date(2020, 1, 1), versions[0].getDate("bsed"));
        assertEquals(date2999, versions[0].getDate("bsled"));
        assertEquals("1", versions[0].getString("datastatus"));
        assertEquals("V0002", versions[1].getString("hisversion"));
        assertEquals("-2", versions[1].getString("datastatus"));
        // The current row must take back the seeded empty name, source version 101 and the
        // 2020-to-2999 dates.
        DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        assertEquals("", current.getString("name"));
        assertEquals(101L, current.getLong("sourcevid"));
        assertEquals(date(2020, 1, 1), current.getDate("bsed"));
        assertEquals(date2999, current.getDate("bsled"));
        assertEquals("1", current.getString("datastatus"));
        // The business event of the revoked event records that same event id in canceledeventid.
        DynamicObject busiEvent = new HRBaseServiceHelper("hrcs_busievent").queryOne("canceledeventid", new QFilter("event", "=", eventId));
        assertEquals(eventId, busiEvent.getLong("canceledeventid"));
    }

    @Test
    public void aVersionTheEventCreatedAndThenReplacedStaysDeletedAfterTheRevocation() {
        // One call sends two rows for boid 100, 2022-01-01 to 2024-12-31 and from 2025-01-01
        // onward, so the event touches more than one version.
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {row(0L, 100L, false, date(2022, 1, 1), date(2024, 12, 31), "", ""),
            row(0L, 100L, false, date(2025, 1, 1), null, "", "")});
        long eventId = HisModelController.getInstance().hisVersionChange(param).getData().getEventId();

        HisModelController.getInstance().revocationEvent(revocation(eventId));

        // Whatever rows the two-row change produced, exactly one may end with a status other than
        // -2 after the revocation.
        assertEquals(1, Arrays.stream(versions()).filter(v -> !"-2".equals(v.getString("datastatus"))).count());
        // Index 0 is V0001 by the hisversion sort; it must again run to the 2999 end.
        assertEquals(date2999, versions()[0].getDate("bsled"));
    }

    @Test
    public void revokingARenameWithoutBsedRewritesTheCurrentRowFromTheSnapshotBackInEffect() {
        // Registers the event group for t_hisnonline before any change on it; the version-change
        // tests check that a change fails without one.
        HisTestData.registerEventGroup("t_hisnonline");
        HRBaseServiceHelper nonLine = new HRBaseServiceHelper("t_hisnonline");
        DynamicObject created = nonLine.generateEmptyDynamicObject();
        created.set("boid", 100L);
        created.set("name", "Alpha");
        // The first change creates boid 100 named Alpha; the current row's id is 100, and its
        // sourcevid holds the first snapshot's id.
        nonLineChange(created);
        DynamicObject current = nonLine.loadDynamicObject(new QFilter("id", "=", 100L));
        long firstSnapshot = current.getLong("sourcevid");
        // The second change renames the current row, and its event id is the one revoked.
        current.set("name", "Beta");
        HisTransRevocationListBo revocation = revocation(nonLineChange(current));
        // revocation() fills in the line-time entity, so the inner element is pointed at
        // t_hisnonline here.
        revocation.getListHisTransRevocationBo().get(0).setEntityNumber("t_hisnonline");

        HisModelController.getInstance().revocationEvent(revocation);

        current = nonLine.loadDynamicObject(new QFilter("id", "=", 100L));
        // With no dates involved, revocation rewrites the current row from the earlier snapshot:
        // name Alpha and sourcevid pointing at the first snapshot again.
        assertEquals("Alpha", current.getString("name"));
        assertEquals(firstSnapshot, current.getLong("sourcevid"));
    }

    /**
     * Like change, but through noLineTimeHisVersionChange with a dateless row; returns the
     * recorded event id.
     */
    private static long nonLineChange(DynamicObject row) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber("t_hisnonline");
        param.setHisDyns(new DynamicObject[] {row});
        return HisModelController.getInstance().noLineTimeHisVersionChange(param).getData().getEventId();
    }

    @Test
    public void anEventFollowedByALaterEventIsNotRevoked() {
        // backdate moves the first event an hour earlier, so the second change, from 2024-01-01,
        // is strictly later by operatedate.
        long first = change(date(2023, 1, 1), "B");
        backdate(first);
        change(date(2024, 1, 1), "C");

        // Revoking the first event must throw KDBizException; only a fixed fragment of the message
        // is checked, and the full message is shown if it is missing.
        try {
            HisModelController.getInstance().revocationEvent(revocation(first));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("之后已有其他事件"));
        }
        // The refusal leaves all three history versions in place, and the current row keeps name C
        // from the later event.
        assertEquals(3, versions().length);
        assertEquals("C", helper.loadDynamicObject(new QFilter("id", "=", 100L)).getString("name"));
    }
}
