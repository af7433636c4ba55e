/*
 * Lists two fuzzy-config modes, all versions or the current version only, each with a fixed string
 * code that getType returns.
 */
package kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter;

public enum EnumHisFuzzyConfigType {

    ALL_VERSION("allVersion"),
    CURRENT_VERSION("currentVersion");

    private final String type;

    public String getType() {
        return type;
    }

    EnumHisFuzzyConfigType(String type) {
        this.type = type;
    }
}
