/*
 * Checks the activity instance helper: loading instances by one id or by several, the status
 * checks, and how a failed operation's validation errors are shown before the operation is
 * cancelled. Three instances with task status "20", "10" and "30" are saved before every test.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;

public class ActivityServiceHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Statuses: id 1 is "20", id 2 is "10", id 3 is "30".
        SaveServiceHelper.save(new DynamicObject[] {instance(1L, "20"), instance(2L, "10"), instance(3L, "30")});
    }

    private static DynamicObject instance(long id, String taskStatus) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("hrcs_activityins"));
        row.set("id", id);
        row.set("taskstatus", taskStatus);
        row.set("biznum", "B" + id);
        return row;
    }

    @Test
    public void instancesAreLoadedByIdAndTheirStatusChecked() {
        // With null as the field list, biznum is still loaded.
        DynamicObject processing = ActivityServiceHelper.getActivityInsById(null, 1L);
        assertEquals("B1", processing.getString("biznum"));
        // Status "20" counts as processing.
        assertTrue(ActivityServiceHelper.checkProcessingStatus(processing));
        // An id that was never saved gives null, not an exception.
        assertNull(ActivityServiceHelper.getActivityInsById("taskstatus", 9L));

        // The order of the returned list is not assumed, so the next two lines pick the rows by
        // id.
        List<DynamicObject> others = ActivityServiceHelper.getActivityInsByIds("taskstatus", Arrays.asList(2L, 3L));
        assertEquals(2, others.size());
        DynamicObject toAssign = others.get(0).getLong("id") == 2L ? others.get(0) : others.get(1);
        DynamicObject done = toAssign == others.get(0) ? others.get(1) : others.get(0);
        // Status "10" fails the processing check but passes the processing-or-assign check.
        assertFalse(ActivityServiceHelper.checkProcessingStatus(toAssign));
        assertTrue(ActivityServiceHelper.checkProcessingOrAssignStatus(toAssign));
        // Status "30" passes neither check.
        assertFalse(ActivityServiceHelper.checkProcessingOrAssignStatus(done));
    }

    @Test
    public void aFailedOperationShowsItsValidationErrorsAndCancels() {
        // A failed result carrying one validation result with two errors for the same id.
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        ValidateResult errors = new ValidateResult();
        errors.addErrorInfo(new OperateErrorInfo("name is empty", 1L));
        errors.addErrorInfo(new OperateErrorInfo("number is empty", 1L));
        result.getValidateResult().addValidateError(errors);
        StringBuilder shown = new StringBuilder();
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs();

        // The shown text goes to the consumer, here a StringBuilder append, and the event args are
        // passed in so the operation can be cancelled.
        ActivityServiceHelper.showErrorMessage(result, shown::append, args);

        // The messages are joined with the platform line separator and nothing follows the last
        // one.
        assertEquals("name is empty" + System.lineSeparator() + "number is empty", shown.toString());
        assertTrue(args.isCancel());
    }
}
