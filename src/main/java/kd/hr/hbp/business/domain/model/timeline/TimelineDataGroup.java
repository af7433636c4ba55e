/*
 * One timeline's work: the rows being added, modified or deleted that share one logic-key value, and
 * the rows stored on that timeline.
 */
package kd.hr.hbp.business.domain.model.timeline;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TimelineDataGroup {

    private final List<DynamicObject> dataList;

    private final List<DynamicObject> timeLineDys;

    /** An empty group; both lists grow as rows are grouped and the stored timeline is loaded. */
    public TimelineDataGroup() {
        this(new ArrayList<>(), new ArrayList<>());
    }

    public TimelineDataGroup(List<DynamicObject> dataList, List<DynamicObject> timeLineDys) {
        this.dataList = dataList;
        this.timeLineDys = timeLineDys;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public List<DynamicObject> getTimeLineDys() {
        return timeLineDys;
    }
}
