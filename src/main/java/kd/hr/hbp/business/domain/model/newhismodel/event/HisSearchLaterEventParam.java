/*
 * Bundles the keys for finding the later events that follow a given earlier event: the event id,
 * the number of that event's entry, and the entity and app identifiers where the event group was
 * registered. All four fields start null and are filled one by one through the setters, and
 * nothing checks that they are all filled.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

/**
 * 查询后继事件对应的param bo
 */
public class HisSearchLaterEventParam {

    /** 前继事件id */
    private Long eventId;

    /** 前继事件分录唯一标识 */
    private String eventGroupNumber;

    /** 注册方法的所在实体标识 */
    private String resisterEventGroupEntityNumber;

    /** 注册方法的所在应用标识 */
    private String resisterEventGroupAppId;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventGroupNumber() {
        return eventGroupNumber;
    }

    public void setEventGroupNumber(String eventGroupNumber) {
        this.eventGroupNumber = eventGroupNumber;
    }

    public String getResisterEventGroupEntityNumber() {
        return resisterEventGroupEntityNumber;
    }

    public void setResisterEventGroupEntityNumber(String resisterEventGroupEntityNumber) {
        this.resisterEventGroupEntityNumber = resisterEventGroupEntityNumber;
    }

    public String getResisterEventGroupAppId() {
        return resisterEventGroupAppId;
    }

    public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
        this.resisterEventGroupAppId = resisterEventGroupAppId;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes but the Long id is not, so a null id
        // prints as null and a null string prints as 'null'.
        return "HisSearchLaterEventParam{" +
                "eventId=" + eventId +
                ", eventGroupNumber='" + eventGroupNumber + '\'' +
                ", resisterEventGroupEntityNumber='" + resisterEventGroupEntityNumber + '\'' +
                ", resisterEventGroupAppId='" + resisterEventGroupAppId + '\'' +
                '}';
    }
}
