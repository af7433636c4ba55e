/*
 * Constants of the history model.
 */
package kd.hr.hbp.common.constants.newhismodel;

public interface HisSysConstants {

    /** Numbers of the history-model templates an entity may inherit from. */
    String[] originalTpl = {EnumEntityTpl.LINETIMESEQ_TPL.getNumber(), EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber()};
}
