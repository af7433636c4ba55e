/*
 * Shared by the timeline handlers, validator and utilities. It declares no constants: a constant
 * named like a class those implementers call (ID, for one) would hide that class in them.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineConstants {
}
