/*
 * Exercises two tip calculators that describe what saving a new dated row would do to the stored
 * versions of the same business object. HisVersionCalcTipsService returns a structured result of
 * added, changed and deleted versions, while HisVersionCalcTipsServiceNew returns a single
 * sentence or null. setUp clears the in-memory store and saves a flagged row 100 and version V0001
 * (id 101), both covering all of 2020. The last test works on a second object, boid 200, whose
 * version spans today.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisVersionCalcTipsServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The flagged row and V0001 share boid 100 and the same dates, but only V0001 carries a
        // version number, and the tips are keyed by that number.
        saved(row(100L, 100L, true, date(2020, 1, 1), date(2020, 12, 31), "2", ""));
        saved(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
    }

    @Test
    public void aRangeInsideAStoredVersionSplitsIt() {
        // June 2020 lies strictly inside V0001, which leaves a head (January to May) and a tail
        // (July to December) on either side.
        DynamicObject newRow = row(0L, 100L, false, date(2020, 6, 1), date(2020, 6, 30), "-1", "");

        HisVersionCalcTipsVo tips = HisVersionCalcTipsService.getInstance().calcTipsVo(newRow, true);

        // The tail becomes an added version that copies V0001's data with the dates
        // 2020-07-01~2020-12-31.
        assertEquals(Collections.singletonMap("V0001", "数据与V0001相同，生/失效日期2020-07-01~2020-12-31。"), tips.getAddData().getData());
        assertEquals("新增1个数据版本", tips.getAddData().getDescription());
        // The head stays as V0001 itself, and its end moves from 2020-12-31 to 2020-05-31, the day
        // before the new start.
        assertEquals(Collections.singletonMap("V0001：", "生/失效日期2020-01-01~2020-12-31修改为2020-01-01~2020-05-31。"),
                tips.getUpdateData().getData());
        assertEquals("1个版本的生/失效日期发生变更", tips.getUpdateData().getDescription());
        assertNull(tips.getDeleteData());
        // The map turns a version number back into its stored id, given as a string, so "V0001"
        // traces to row 101.
        assertEquals(Collections.singletonMap("V0001", "101"), tips.getIdVersionMap());
        assertEquals("将新增一个“暂存”状态数据版本。", tips.getDescription());

        assertEquals("确认变更后，将新增“已失效”以及“已失效”两个状态版本，已有版本时间完全重叠将会被覆盖删除，未重叠部分将会按照生/失效日期进行切割。",
                HisVersionCalcTipsServiceNew.getInstance().calcTipsVo(newRow));
    }

    @Test
    public void aCoveringRangeDeletesTheStoredVersion() {
        // Starting in 2019 with no end, the new range covers all of 2020, so nothing of V0001
        // survives and it is deleted rather than cut.
        DynamicObject newRow = row(0L, 100L, false, date(2019, 1, 1), null, "-1", "");

        HisVersionCalcTipsVo tips = HisVersionCalcTipsService.getInstance().calcTipsVo(newRow, false);

        assertEquals(Collections.singletonMap("V0001：", "置为已删除状态。"), tips.getDeleteData().getData());
        assertNull(tips.getAddData());
        assertEquals("确认变更后，将新增一个“生效中”状态数据版本。", tips.getDescription());
        assertEquals("确认变更后，将新增一个“生效中”状态的版本，其日期范围已覆盖现有版本，被覆盖的版本将删除。",
                HisVersionCalcTipsServiceNew.getInstance().calcTipsVo(newRow));
    }

    @Test
    public void noOverlapGivesNoTips() {
        // March 2021 starts after V0001 ends, so both calculators give null rather than an empty
        // result.
        DynamicObject newRow = row(0L, 100L, false, date(2021, 3, 1), date(2021, 3, 31), "-1", "");

        assertNull(HisVersionCalcTipsService.getInstance().calcTipsVo(newRow, true));
        assertNull(HisVersionCalcTipsServiceNew.getInstance().calcTipsVo(newRow));
    }

    @Test
    public void aCutOrSplitPieceTakesTheStatusOfItsOwnRange() {
        // The dates are relative to today in the system time zone, so the expected statuses hold
        // whenever the test runs.
        java.util.Date today = HRDateTimeUtils.getSysTimeZoneToday();
        // Boid 200's V0001 runs from 30 days ago to 30 days ahead; each call below cuts it
        // differently around today.
        saved(row(201L, 200L, false, HRDateTimeUtils.addDays(-30, today), HRDateTimeUtils.addDays(30, today), "1", "V0001"));
        // inside: the piece after the new range starts after today
        assertEquals("0", HisVersionCalcTipsService.getInstance().processVersion(row(0L, 200L, false,
                HRDateTimeUtils.addDays(-10, today), HRDateTimeUtils.addDays(10, today), "", "")).get(0).getNewDataStatus());
        // same start, earlier end: the kept tail runs through today
        assertEquals("1", HisVersionCalcTipsService.getInstance().processVersion(row(0L, 200L, false,
                HRDateTimeUtils.addDays(-30, today), HRDateTimeUtils.addDays(-10, today), "", "")).get(0).getNewDataStatus());
    }
}
