/*
 * One event to record for history-model data: its batch type and the business objects it touched.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * Top of a three-level event record: this event, its HisTransBusinessBo objects, and their
 * HisTransVersionBo versions.
 */
public class HisTransBo {

    /*** 事务批次类型*/
    private String transBatchType;

    /*** 事件id：为空时新建事件，保存后回填*/
    private Long eventId;

    /*** 业务事件*/
    private List<HisTransBusinessBo> listHisTransBusinessBo;

    public String getTransBatchType() {
        return transBatchType;
    }

    /**
     * Stored as given; nothing here checks the type against a known set.
     */
    public void setTransBatchType(String transBatchType) {
        this.transBatchType = transBatchType;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the held list itself, null until set, so adding to it changes this event.
     */
    public List<HisTransBusinessBo> getListHisTransBusinessBo() {
        return listHisTransBusinessBo;
    }

    public void setListHisTransBusinessBo(List<HisTransBusinessBo> listHisTransBusinessBo) {
        this.listHisTransBusinessBo = listHisTransBusinessBo;
    }

    /**
     * Prints eventId before transBatchType and nests each business object's own toString.
     */
    @Override
    public String toString() {
        return "HisTransBo{" +
                "eventId=" + eventId +
                ", transBatchType='" + transBatchType + '\'' +
                ", listHisTransBusinessBo=" + listHisTransBusinessBo +
                '}';
    }
}
