/*
 * Tests that version numbering continues each business object's sequence after its highest stored
 * number and starts a new object at V0001. Rows without a number get one in place, and the flagged
 * row's number is cleared.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class HisVersionNumberServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void newHistoryRowsContinueAfterTheHighestStoredVersion() {
        // Boid 100 is stored up to V0002, and boid 200's V0009 must not affect boid 100's
        // numbering.
        saved(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
        saved(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"));
        saved(row(201L, 200L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0009"));
        DynamicObject third = row(0L, 100L, false, date(2022, 1, 1), date(2022, 12, 31), "2", "");
        DynamicObject fourth = row(0L, 100L, false, date(2023, 1, 1), date(2999, 12, 31), "1", "");
        DynamicObject current = row(100L, 100L, true, date(2023, 1, 1), date(2999, 12, 31), "1", "V0002");
        DynamicObject firstOfNewBo = row(0L, 300L, false, date(2023, 1, 1), date(2999, 12, 31), "1", "");

        // The input mixes the flagged row and a new boid among the unnumbered rows, and every row
        // is updated in place.
        HisVersionNumberService.getInstance().calcVersionNumber(ENTITY, new DynamicObject[]{third, current, fourth, firstOfNewBo});

        // The unnumbered rows of boid 100 continue the sequence from V0002: third gets V0003 and
        // fourth gets V0004.
        assertEquals("V0003", third.getString("hisversion"));
        assertEquals("V0004", fourth.getString("hisversion"));
        // The flagged row came in as V0002 and leaves with an empty number.
        assertEquals("", current.getString("hisversion"));
        // Boid 300 has no stored rows, so its sequence starts at V0001.
        assertEquals("V0001", firstOfNewBo.getString("hisversion"));
    }
}
