/*
 * Names of the parameters written into business log lines.
 */
package kd.hr.hbp.common.enums.logging;

public enum HRLogParamEnum {
    PARAM_EXECTASKID("execTaskId"),
    PARAM_BATCHNUMBER("batchNumber"),
    PARAM_MESSAGEID("messageId");

    private final String key;

    HRLogParamEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
