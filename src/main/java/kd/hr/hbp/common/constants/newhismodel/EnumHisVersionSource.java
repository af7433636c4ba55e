/*
 * Where a history version came from (the versionsource field); init imports write "1".
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisVersionSource {
    CHANGE("2");

    private final String type;

    EnumHisVersionSource(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
