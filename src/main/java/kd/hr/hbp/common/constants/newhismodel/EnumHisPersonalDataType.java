/*
 * Kinds of personal-data operations on history versions; 0 (the default of a request) is none.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisPersonalDataType {
    PERSONAL_DATA_SAVE(1);

    private final Integer type;

    EnumHisPersonalDataType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
