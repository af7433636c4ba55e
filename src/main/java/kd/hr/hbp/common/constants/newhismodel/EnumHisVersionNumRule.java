/*
 * Rules for numbering history versions.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumHisVersionNumRule {
    /** "V" followed by at least four digits, counting up per business object. */
    DEFAULT_RULE
}
