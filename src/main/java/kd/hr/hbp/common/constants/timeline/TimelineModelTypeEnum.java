/*
 * The timeline models a form can be configured with (its TimeLineConfigAp's time constraint mode):
 * back to back with no gap and no overlap, gaps allowed but no overlap, or gaps and overlaps allowed.
 */
package kd.hr.hbp.common.constants.timeline;

public enum TimelineModelTypeEnum {

    /** 无间断无重叠 */
    NOINTERRUPTION_NOOVERLAP("NOINTERRUPTION_NOOVERLAP"),

    /** 可间断不可重叠 */
    INTERRUPTION_NOOVERLAP("INTERRUPTION_NOOVERLAP"),

    /** 可间断可重叠 */
    INTERRUPTION_OVERLAP("INTERRUPTION_OVERLAP");

    private final String typeName;

    TimelineModelTypeEnum(String typeName) {
        this.typeName = typeName;
    }

    /** The model whose type name is the given mode, or null for a mode no model has. */
    public static TimelineModelTypeEnum fromTypeName(String typeName) {
        for (TimelineModelTypeEnum type : values()) {
            if (type.typeName.equals(typeName)) {
                return type;
            }
        }
        return null;
    }
}
