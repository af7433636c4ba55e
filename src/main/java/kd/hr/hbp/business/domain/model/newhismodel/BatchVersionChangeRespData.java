/*
 * Groups the per-entity results of one version-change call under a single event id. The eventId is
 * set once for the whole batch, and each VersionChangeRespData in the list carries its own entity
 * number and processed rows.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BatchVersionChangeRespData {

    /**
     * 事件Id
     */
    private Long eventId;
    /**
     * 结果集
     */
    private List<VersionChangeRespData> versionChangeRespDataList;

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public List<VersionChangeRespData> getVersionChangeRespDataList() {
        return versionChangeRespDataList;
    }

    public void setVersionChangeRespDataList(List<VersionChangeRespData> versionChangeRespDataList) {
        this.versionChangeRespDataList = versionChangeRespDataList;
    }

    /**
     * Each list element is printed through its own toString, so the nested entity numbers and rows
     * appear in this output.
     */
    @Override
    public String toString() {
        return "BatchVersionChangeRespData{" +
                "eventId=" + eventId +
                ", versionChangeRespDataList=" + versionChangeRespDataList +
                '}';
    }
}
