package kd.hr.hbp.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class HrApiResponseTest {

    @Test
    public void failWithDataKeepsDataAndGivesItsTextAsMessage() {
        Map<Long, String> errors = Collections.singletonMap(2L, "bad");

        HrApiResponse<Map<Long, String>> response = HrApiResponse.fail(errors);

        assertFalse(response.isSuccess());
        assertEquals(errors, response.getData());
        assertEquals("{2=bad}", response.getErrorMessage());
    }

    @Test
    public void failWithTextTakesItAsMessage() {
        HrApiResponse<Map<Long, String>> response = HrApiResponse.fail("no rows");

        assertEquals("no rows", response.getErrorMessage());
        assertNull(response.getData());
    }
}
