/*
 * Data status of a version of a history-model business object (the datastatus field).
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisDataVersionStatus {
    /** Saved as a draft, not yet a real version. */
    TEMP("-1"),
    /** Starts in the future. */
    TO_BE_EFFECT("0"),
    /** In effect today. */
    EFFECTING("1"),
    /** Ended in the past. */
    INVALIDED("2"),
    DELETED("-2"),
    DISCARDED("-3");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
