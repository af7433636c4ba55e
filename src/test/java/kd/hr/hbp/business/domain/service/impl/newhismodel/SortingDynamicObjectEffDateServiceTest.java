/*
 * Checks that the effective-date sort orders rows by start date and refuses two rows of one
 * business object that share a start date. Both tests build rows with the shared test-data helper
 * and call quickSort on the singleton. The sort works in place, so each assertion reads the same
 * array afterwards.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class SortingDynamicObjectEffDateServiceTest {

    @Test
    public void sortsByStartDate() {
        // Every row has boid 100, no end date and status "1", so only the start date decides the
        // order.
        DynamicObject a = row(1L, 100L, false, date(2022, 1, 1), null, "1", "");
        DynamicObject b = row(2L, 100L, false, date(2020, 1, 1), null, "1", "");
        DynamicObject c = row(3L, 100L, false, date(2023, 5, 1), null, "1", "");
        DynamicObject d = row(4L, 100L, false, date(2021, 1, 1), null, "1", "");
        DynamicObject[] rows = {a, b, c, d};

        SortingDynamicObjectEffDateService.getInstance().quickSort(rows);

        // In place the order becomes b (2020), d (2021), a (2022), c (2023).
        assertArrayEquals(new DynamicObject[]{b, d, a, c}, rows);
    }

    @Test
    public void twoEqualStartDatesAreRejectedWhereverTheyLie() {
        // Rows 1 and 4 share 2020-01-01 but sit near opposite ends of the unsorted array, so the
        // duplicate must be caught however far apart the equal keys start.
        DynamicObject[] rows = {row(1L, 100L, false, date(2020, 1, 1), null, "1", ""),
                row(2L, 100L, false, date(2023, 1, 1), null, "1", ""),
                row(3L, 100L, false, date(2021, 1, 1), null, "1", ""),
                row(4L, 100L, false, date(2020, 1, 1), null, "1", ""),
                row(5L, 100L, false, date(2022, 1, 1), null, "1", "")};
        try {
            SortingDynamicObjectEffDateService.getInstance().quickSort(rows);
            fail();
        } catch (KDBizException e) {
            // The message names the entity and the number of boid 100, "NO100", whose versions
            // overlap.
            assertEquals("”History-model test entity”中的“NO100”的多个有效版本生效日期重叠，请修改。", e.getMessage());
        }
    }
}
