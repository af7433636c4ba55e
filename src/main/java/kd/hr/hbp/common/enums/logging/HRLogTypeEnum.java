/*
 * Kinds of business log lines; the name heads the line HRBizLoggingUtil builds.
 */
package kd.hr.hbp.common.enums.logging;

public enum HRLogTypeEnum {
    TYPE_INITMSG_SEND,
    TYPE_INITMSG_CONSUME
}
