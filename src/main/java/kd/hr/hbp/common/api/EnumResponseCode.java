/*
 * Result codes of an HrApiResponse.
 */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {
    SUCCESS("200"),
    FAIL("500");

    /**
     * The text HrApiResponse puts in its code field: success gives "200", both fail factories
     * "500".
     */
    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
