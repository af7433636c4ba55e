/*
 * One later event found by a later-event search: its event id and, per entity, the bo ids it
 * touched that the earlier event also touched.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.util.List;

/**
 * 后继事件BO
 */
public class LaterEventBo {

    /** 后继事件id */
    private Long eventId;

    /** 后继事件涉及的实体及boId */
    private List<LaterEventEntityBo> laterEventEntityBoList;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<LaterEventEntityBo> getLaterEventEntityBoList() {
        return laterEventEntityBoList;
    }

    public void setLaterEventEntityBoList(List<LaterEventEntityBo> laterEventEntityBoList) {
        this.laterEventEntityBoList = laterEventEntityBoList;
    }

    @Override
    public String toString() {
        return "LaterEventBo{" +
                "eventId=" + eventId +
                ", laterEventEntityBoList=" + laterEventEntityBoList +
                '}';
    }
}
