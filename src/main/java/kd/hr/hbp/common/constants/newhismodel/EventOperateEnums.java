/*
 * Codes of history-model events: the event status once executed, the event type of an event that
 * only writes its origin's data, and the batch types of a transaction (one row or several rows
 * saved as one unit). Events written without the event framework get status "1", event type "1"
 * and batch type "1".
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EventOperateEnums {
    EVENT_STATUS_ALREADY_EXEC("1"),
    EVENT_TYPE_ORIGIN_ONLY_SINK("2"),
    EVENT_PATCH_TYPE_SINGLE("1"),
    EVENT_PATCH_TYPE_ATOM("2");

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
