/*
 * The templates an entity can follow: a history model with dated versions (line time), a history
 * model without dates (non line time), or a plain entity (common). The numbers are the template
 * entities' numbers.
 */
package kd.hr.hbp.common.constants.newhismodel;

public enum EnumEntityTpl {
    LINETIMESEQ_TPL("hbp_linetimeseqtpl"),
    NONLINETIMESEQ_TPL("hbp_nonlinetimeseqtpl"),
    COMMON_TPL("hbp_commontpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
