/*
 * Tests the init consumer end to end. Each task is published as JSON to hbp_commoninit_queue, and
 * the consumer answers the message with ACK or DISCARD. It reports to the callback queue with a
 * map holding execTaskId, batchNumber and success, per-row data keyed by mid-table id, and
 * extendInfo.errorMsg on failure. setUp clears the store and the queues and registers an
 * InitMidTableService for the hric app, so the validate, save and rollback steps read the rows the
 * tests import into it. PLAIN is a plain entity and HIS a history-model entity whose rows carry a
 * boid.
 */
package kd.hr.hbp.business.init;

import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.InitMidTableService;
import kd.bos.standin.MemoryStore;
import kd.bos.standin.MessageQueues;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRJSONUtils;

/** Init tasks sent as messages to CommonInitConsumer's queue, answered on the init centre's callback queue. */
public class CommonInitConsumerTest {

    private static final String PLAIN = "t_initplain";

    private static final String HIS = "t_hismodel";

    /**
     * The tests import rows into this one instance, and the consumer reads the same object through
     * the dispatch registration.
     */
    private final InitMidTableService midTable = new InitMidTableService();

    @Before
    public void setUp() {
        MemoryStore.clear();
        MessageQueues.clear();
        DispatchServiceHelper.registerService("hrmp.hric", "IInitMidTableService", midTable);
    }

    /**
     * LinkedHashMap keeps the keys in insertion order in the JSON: task id, batch, entity, then
     * the step method to run.
     */
    private static Map<String, Object> task(long execTaskId, long batch, String entity, String method) {
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("execTaskId", execTaskId);
        task.put("batchNumber", batch);
        task.put("entityNumber", entity);
        task.put("method", method);
        return task;
    }

    /**
     * A String goes out unchanged, so a test can publish a body that is not JSON; anything else is
     * serialised first.
     */
    private static void send(Object body) throws IOException {
        MQFactory.get().createSimplePublisher("hrmp", "hbp_commoninit_queue")
            .publish(body instanceof String ? body : HRJSONUtils.toString(body));
    }

    /**
     * The answer is read from the last message published, so this must be called right after the
     * send under test.
     */
    private static String answer() {
        List<MessageQueues.Message> sent = MessageQueues.messages("hrmp", "hbp_commoninit_queue");
        return sent.get(sent.size() - 1).getAnswer();
    }

    /**
     * Returns the callbacks in publish order, each JSON body parsed back into a map.
     */
    private static List<Map<String, Object>> callbacks() {
        return MessageQueues.messages("hrmp", "hric_init_callback_queue").stream()
            .map(m -> SerializationUtils.<Map<String, Object>>fromJsonString((String) m.getBody(), Map.class))
            .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> rowResult(Map<String, Object> callback, long midId) {
        // Row results are keyed by the mid-table id as a string, because JSON object keys are
        // strings.
        return ((Map<String, Map<String, Object>>) callback.get("data")).get(String.valueOf(midId));
    }

    /**
     * The arguments are read as key and value in turn, so they must come in an even count.
     */
    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Writes a PLAIN row straight into the store without going through the consumer: number
     * "N"+id, name "name"+id, plus batch and init status.
     */
    private static void plainRow(long id, long batch, String status) {
        DynamicObject dy = new HRBaseServiceHelper(PLAIN).generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("number", "N" + id);
        dy.set("name", "name" + id);
        dy.set("initbatch", batch);
        dy.set("initstatus", status);
        saved(dy);
    }

    /**
     * Writes a HIS row straight into the store, with its number built from the boid, so rows of
     * one boid share a number.
     */
    private static void hisRow(long id, long boid, long batch, String status) {
        DynamicObject dy = new HRBaseServiceHelper(HIS).generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("boid", boid);
        dy.set("number", "NO" + boid);
        dy.set("initbatch", batch);
        dy.set("initstatus", status);
        saved(dy);
    }

    private static DynamicObject his(long id) {
        return new HRBaseServiceHelper(HIS).queryOne("name, enable, initstatus, initbatch, initdatasource", new QFilter("id", "=", id));
    }

    /**
     * Returns null once the row is gone, which the rollback tests use to detect deletion.
     */
    private static String status(long id) {
        DynamicObject dy = new HRBaseServiceHelper(PLAIN).queryOne("initstatus", new QFilter("id", "=", id));
        return dy == null ? null : dy.getString("initstatus");
    }

    // I1
    @Test
    public void bodyThatIsNotJsonIsDiscardedWithoutCallback() throws IOException {
        send("not json");
        // Without a parsable task there is no task id to report against, so the message is only
        // discarded.
        assertEquals(MessageQueues.DISCARD, answer());
        assertTrue(callbacks().isEmpty());
    }

    // I2
    @Test
    public void unknownStepGetsFailureCallbackAndIsDiscarded() throws IOException {
        // "nosuch" names no step of the service.
        send(task(1L, 500L, PLAIN, "nosuch"));
        assertEquals(MessageQueues.DISCARD, answer());
        List<Map<String, Object>> callbacks = callbacks();
        assertEquals(1, callbacks.size());
        Map<String, Object> callback = callbacks.get(0);
        assertEquals(1, ((Number) callback.get("execTaskId")).intValue());
        assertEquals(500, ((Number) callback.get("batchNumber")).intValue());
        assertEquals(false, callback.get("success"));
        String error = (String) ((Map<?, ?>) callback.get("extendInfo")).get("errorMsg");
        // errorMsg starts with the request's trace id, followed by the message, which contains the
        // unknown step's name.
        assertTrue(error, error.startsWith("traceId:" + RequestContext.get().getTraceId() + "\nmessage:"));
        assertTrue(error, error.contains("nosuch"));
    }

    /** A step of another app's init service that answers the message itself, then fails. */
    public static class AckingInitService extends CommonInitDomainDataByOpServiceImpl {
        /**
         * Answers the message through ack() and then throws, so the handler meets a failure on a
         * message that was already answered.
         */
        public void ackThenFail() {
            ack();
            throw new KDBizException("failed after ack");
        }
    }

    // I2
    @Test
    public void stepThatAnsweredTheMessageBeforeFailingIsNotDiscardedAsWell() throws Exception {
        List<String> answers = new ArrayList<>();
        InitInParam param = new InitInParam();
        param.setExecTaskId(1L);
        param.setBatchNumber(500L);
        param.setEntityNumber(PLAIN);
        param.setMethod("ackThenFail");
        // A proxy MessageAcker records the name of each method called on it, showing whether the
        // handler also discards.
        param.setAcker((MessageAcker) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageAcker.class},
            (proxy, method, args) -> answers.add(method.getName())));
        new AckingInitService().handle(param);
        // Only the step's own ack is recorded, so the failure path does not answer a second time.
        assertEquals(Collections.singletonList("ack"), answers);
        // The failure is still reported on the callback queue.
        assertEquals(false, callbacks().get(0).get("success"));
    }

    // I3
    @Test
    public void validateChecksTimeLineBatchAndReportsEveryMidRow() throws IOException {
        // Task 1 imports one valid row for bizId 101, with number A, a start date and no end date.
        long okRow = midTable.importRow(1L, "t_hismodel", 101L, values("number", "A", "name", "a", "bsed", "2020-01-01"));
        Map<String, Object> task = task(1L, 500L, "t_hismodel", "validate");
        // The scene selects the time-line check, and groupFields under "other" group the rows by
        // number.
        task.put("scene", "LINETIEMSEQ");
        task.put("other", Collections.singletonMap("InitTemp$groupFields", Collections.singletonList("number")));
        send(task);
        Map<String, Object> passed = callbacks().get(0);
        // A clean pass gives success with an empty data map, and the message is acknowledged.
        assertEquals(true, passed.get("success"));
        assertTrue(((Map<?, ?>) passed.get("data")).isEmpty());
        assertEquals(MessageQueues.ACK, answer());

        // Task 2 imports a row for number B that carries an end date.
        long badRow = midTable.importRow(2L, "t_hismodel", 102L,
            values("number", "B", "name", "b", "bsed", "2020-01-01", "bsled", "2020-12-31"));
        // A second row for bizId 101 with no end date is added to task 2; the loop below expects
        // it to fail with the same message as badRow.
        long sameBo = midTable.importRow(2L, "t_hismodel", 101L, values("number", "A", "name", "a", "bsed", "2020-01-01"));
        task.put("execTaskId", 2L);
        send(task);
        Map<String, Object> failed = callbacks().get(1);
        // Failing rows do not fail the task: success stays true and the failures are listed in
        // data.
        assertEquals(true, failed.get("success"));
        for (long midId : new long[] {badRow, sameBo}) {
            Map<String, Object> result = rowResult(failed, midId);
            assertEquals(false, result.get("success"));
            assertTrue((String) result.get("message"), ((String) result.get("message")).contains("不允许填写失效日期。"));
        }
        // okRow belongs to task 1, so task 2's callback has no entry for it.
        assertNull(rowResult(failed, okRow));
    }

    // I4
    @Test
    public void saveStampsBatchRowsAndReportsMissingMandatoryField() throws IOException {
        // The good row has a number, and the bad row lacks the mandatory number.
        long good = midTable.importRow(3L, PLAIN, 101L, values("number", "N1", "name", "a"));
        long bad = midTable.importRow(3L, PLAIN, 102L, values("name", "b"));
        send(task(3L, 500L, PLAIN, "save"));

        DynamicObject saved = new HRBaseServiceHelper(PLAIN).queryOne("name, initdatasource, initbatch, initstatus",
            new QFilter("id", "=", 101L));
        assertEquals("a", saved.getString("name"));
        // The save stamps initdatasource "1", the task's batch 500 and initstatus "0".
        assertEquals("1", saved.getString("initdatasource"));
        assertEquals(500L, saved.getLong("initbatch"));
        assertEquals("0", saved.getString("initstatus"));
        // The failed row was not written at all.
        assertNull(status(102L));

        Map<String, Object> callback = callbacks().get(0);
        assertEquals(true, callback.get("success"));
        assertEquals(true, rowResult(callback, good).get("success"));
        // bizId is the saved row's id, given as a string.
        assertEquals("101", rowResult(callback, good).get("bizId"));
        assertEquals(false, rowResult(callback, bad).get("success"));
        assertEquals("Number is required.", rowResult(callback, bad).get("message"));
    }

    // I4, history model
    @Test
    public void historySaveFillsMandatoryDefaultsAndFirstClearsTheBatchsEarlierBoRows() throws IOException {
        // The first row has boid 900 and no enable value; the second sets enable to "0".
        long first = midTable.importRow(8L, HIS, 301L, values("number", "A", "name", "a", "boid", 900L, "bsed", "2020-01-01"));
        midTable.importRow(8L, HIS, 302L, values("number", "B", "name", "b", "boid", 901L, "enable", "0"));
        Map<String, Object> task = task(8L, 500L, HIS, "save");
        task.put("scene", "LINETIEMSEQ");
        send(task);
        DynamicObject saved = his(301L);
        // A missing enable is filled with "1", while row 302's "0" is kept.
        assertEquals("1", saved.getString("enable"));
        assertEquals("0", saved.getString("initstatus"));
        assertEquals("1", saved.getString("initdatasource"));
        assertEquals(500L, saved.getLong("initbatch"));
        assertEquals("0", his(302L).getString("enable"));
        Map<String, Object> callback = callbacks().get(0);
        assertEquals(true, callback.get("success"));
        assertEquals("301", rowResult(callback, first).get("bizId"));

        // Before the second save, two batch-500 rows are added: 305 shares boid 900 with an
        // imported row, and 306 has boid 902, which the task does not include.
        hisRow(305L, 900L, 500L, "1");
        hisRow(306L, 902L, 500L, "0");
        send(task);
        // Row 305 shared boid 900 with a row being saved, so it was removed; row 301 was written
        // again.
        assertNull(his(305L));
        assertEquals("a", his(301L).getString("name"));
        // Boid 902 is not part of the task, so its row stays as it was.
        assertEquals("0", his(306L).getString("initstatus"));
        assertEquals(true, callbacks().get(1).get("success"));
    }

    // I4, history model
    @Test
    public void historySaveThatSavesNothingKeepsTheBoRowsItWouldReplace() throws IOException {
        // An existing row for boid 900 in batch 500 with status "0".
        hisRow(301L, 900L, 500L, "0");
        // The imported row lacks a number, so nothing is saved.
        long bad = midTable.importRow(9L, HIS, 301L, values("name", "b", "boid", 900L));
        Map<String, Object> task = task(9L, 500L, HIS, "save");
        task.put("scene", "LINETIEMSEQ");
        send(task);
        assertEquals("Number is required.", rowResult(callbacks().get(0), bad).get("message"));
        // Since nothing was saved, row 301 was not removed or replaced.
        assertEquals("0", his(301L).getString("initstatus"));
    }

    // I5
    @Test
    public void statusStepsMoveOnlyTheBatchRowsOfTheSourceStatus() throws IOException {
        // Rows 1, 2 and 4 are in batch 500 with statuses "0", "1" and "2"; row 3 is in batch 501
        // with "0".
        plainRow(1L, 500L, "0");
        plainRow(2L, 500L, "1");
        plainRow(3L, 501L, "0");
        plainRow(4L, 500L, "2");
        // changeValidatedStatus moves batch 500's "0" rows to "1", and row 3 in the other batch is
        // untouched.
        send(task(1L, 500L, PLAIN, "changeValidatedStatus"));
        assertEquals("1", status(1L));
        assertEquals("0", status(3L));
        // changeProcessingStatus moves the "1" rows (1 and 2) back to "0", and row 4 at "2" stays.
        send(task(1L, 500L, PLAIN, "changeProcessingStatus"));
        assertEquals("0", status(1L));
        assertEquals("0", status(2L));
        assertEquals("2", status(4L));
        send(task(1L, 500L, PLAIN, "changeValidatedStatus"));
        // Validated, then success, takes rows 1 and 2 from "0" through "1" to "2".
        send(task(1L, 500L, PLAIN, "changeSuccessStatus"));
        assertEquals("2", status(1L));
        assertEquals("2", status(2L));
        assertEquals("0", status(3L));
        // The status steps change only initstatus, and the name stays as it was.
        assertEquals("name1", new HRBaseServiceHelper(PLAIN).queryOne("name", new QFilter("id", "=", 1L)).getString("name"));

        List<Map<String, Object>> callbacks = callbacks();
        // There is one callback per task, and every one reports success.
        assertEquals(4, callbacks.size());
        assertTrue(callbacks.stream().allMatch(c -> Boolean.TRUE.equals(c.get("success"))));
    }

    // I6
    @Test
    public void rollbackDeletesUnfinishedBatchRowsOrOnlyTheSelectedOnes() throws IOException {
        plainRow(101L, 500L, "0");
        plainRow(102L, 500L, "1");
        plainRow(103L, 500L, "2");
        plainRow(104L, 501L, "0");
        // A whole-batch rollback deletes batch 500 rows at "0" or "1", and keeps row 103 at "2"
        // and row 104 from batch 501.
        send(task(1L, 500L, PLAIN, "rollback"));
        assertNull(status(101L));
        assertNull(status(102L));
        assertEquals("2", status(103L));
        assertEquals("0", status(104L));

        plainRow(201L, 600L, "0");
        plainRow(202L, 600L, "1");
        // With isSelected, only rows imported for the task are rolled back: 201 is deleted, 202
        // was not imported, and 103 is imported but stays at "2".
        long selected = midTable.importRow(7L, PLAIN, 201L, values("number", "N201"));
        midTable.importRow(7L, PLAIN, 103L, values("number", "N103"));
        Map<String, Object> task = task(7L, 600L, PLAIN, "rollback");
        task.put("other", Collections.singletonMap("isSelected", true));
        send(task);
        assertNull(status(201L));
        assertEquals("1", status(202L));
        assertEquals("2", status(103L));
        Map<String, Object> callback = callbacks().get(1);
        // Only the deleted row 201 appears in the callback's data.
        assertEquals(1, ((Map<?, ?>) callback.get("data")).size());
        assertEquals("201", rowResult(callback, selected).get("bizId"));
    }

    // I6, history model
    @Test
    public void historyRollbackDeletesTheBatchBosAndRefusesTheVersionScene() throws IOException {
        hisRow(401L, 910L, 500L, "0");
        // The history rollback keeps this row at "2", as the plain rollback does.
        hisRow(403L, 911L, 500L, "2");
        Map<String, Object> task = task(1L, 500L, HIS, "rollback");
        task.put("scene", "LINETIEMSEQ");
        send(task);
        assertNull(his(401L));
        assertEquals("2", his(403L).getString("initstatus"));
        assertEquals(true, callbacks().get(0).get("success"));

        hisRow(404L, 912L, 500L, "0");
        // The version scene is refused outright.
        task.put("scene", "LINETIMESEQ_VERSION");
        send(task);
        task.put("other", Collections.singletonMap("isSelected", true));
        // This send carries both the version scene and isSelected, and the error it reports is the
        // refusal of partial rollback.
        send(task);
        List<Map<String, Object>> callbacks = callbacks();
        assertTrue(((String) ((Map<?, ?>) callbacks.get(1).get("extendInfo")).get("errorMsg")).contains("message:暂不支持此场景"));
        assertTrue(((String) ((Map<?, ?>) callbacks.get(2).get("extendInfo")).get("errorMsg")).contains("message:不支持时序历史模型的部分回滚"));
        assertEquals(false, callbacks.get(2).get("success"));
        // A refused task's message is discarded.
        assertEquals(MessageQueues.DISCARD, answer());
        // Neither refused task touched row 404.
        assertEquals("0", his(404L).getString("initstatus"));
    }

    // I7
    @Test
    public void transferHooksWithoutOverridesAnswerTheirDefaults() {
        // The empty implementation relies on every default method.
        ITransferConfPostMicroService hooks = new ITransferConfPostMicroService() {
        };
        assertTrue(hooks.postSync(PLAIN, Collections.emptyMap()) != null);
        assertTrue(hooks.specialFieldPackaging(PLAIN, Collections.emptyList()) != null);
        assertTrue(hooks.validationConversionData(PLAIN, Collections.emptyList()) != null);
        assertTrue(hooks.queryEntityKeyFields(PLAIN).isEmpty());
        assertTrue(hooks.generatedErrPrompt(Collections.emptyList()).isEmpty());
        // postSync returns a new object on each call rather than a shared one.
        assertFalse(hooks.postSync(PLAIN, null) == hooks.postSync(PLAIN, null));
    }
}
