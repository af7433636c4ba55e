/*
 * The scene of an init task: a plain entity, a time-line history model whose rows become business
 * objects (LINETIEMSEQ, spelled so by its users), or a time-line history model loaded as versions.
 * The message names the scene by the constant's name.
 */
package kd.hr.hbp.common.init;

public enum InitSceneEnum {
    COMMON,
    LINETIEMSEQ,
    LINETIMESEQ_VERSION
}
