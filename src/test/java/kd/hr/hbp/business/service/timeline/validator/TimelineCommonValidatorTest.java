/*
 * Checks the text that the common timeline validator returns for rows: one line per broken rule,
 * each ending in \r\n, or an empty string when nothing fails. Whether missing dates are accepted
 * depends on the model type. Without a configuration, only the configuration message is returned.
 */
package kd.hr.hbp.business.service.timeline.validator;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

public class TimelineCommonValidatorTest {

    /**
     * The validator is built from the test entity's type, whose date fields the messages name as
     * Start date and End date.
     */
    private final TimelineCommonValidator validator = new TimelineCommonValidator(EntityMetadataCache.getDataEntityType(ENTITY));

    @Test
    public void eachRowGetsOneLinePerBrokenRule() {
        // Each of these rows breaks one rule: A ends before it starts, B has a boid of 0, which
        // counts as an empty logic key, and C ends one day (86,400,000 ms) after the maximum end
        // date.
        DynamicObject reversed = row(1001L, "A", day(5), day(1));
        DynamicObject noKey = row(0L, "B", day(1), max());
        DynamicObject tooLate = row(1001L, "C", day(1), new java.util.Date(max().getTime() + 86_400_000L));
        // The three messages come out in row order, one line for each row.
        assertEquals("End date应晚于或等于当前Start date。\r\n逻辑主键字段值不能为空。\r\nEnd date不能大于系统设置的最大失效日期2999-12-31。\r\n",
            validator.validateData(conf(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP), new DynamicObject[] {reversed, noKey, tooLate}));
        assertEquals("", validator.validateData(conf(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP), new DynamicObject[] {row(1001L, "D", day(1), max())}));
    }

    @Test
    public void datesMayBeMissingOnlyWhenOverlapsAreAllowed() {
        // Both dates are null; the non-overlapping model reports each one separately, while the
        // overlapping model accepts the row.
        DynamicObject noDates = row(1001L, "A", null, null);
        assertEquals("Start date不能为空。\r\nEnd date不能为空。\r\n",
            validator.validateData(conf(TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP), new DynamicObject[] {noDates}));
        assertEquals("", validator.validateData(conf(TimelineModelTypeEnum.INTERRUPTION_OVERLAP), new DynamicObject[] {noDates}));
    }

    @Test
    public void withoutConfigurationOnlyThatIsReported() {
        // The row has reversed dates and a boid of 0, yet with a null configuration only this
        // message is returned, and it has no line break.
        assertEquals("当前实体未配置时间段约束模式或逻辑主键字段，请先完成配置。",
            validator.validateData(null, new DynamicObject[] {row(0L, "A", day(5), day(1))}));
    }

    private static TimelineEntityConf conf(TimelineModelTypeEnum type) {
        return new TimelineEntityConf(type, new HashSet<>(Collections.singleton("boid")));
    }
}
