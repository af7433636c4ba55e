/*
 * Shared by the timeline change log and its change-tree classes. It declares no constants, so it
 * hides none of the keys those classes declare themselves.
 */
package kd.hr.hbp.common.constants.timeline;

public interface TimelineLogConstants {
}
