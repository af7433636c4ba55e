/*
 * Carries the inputs for discarding or marking expired history-model versions: the entity number,
 * the set of BoIds whose versions are affected, and the event id to record. It is a plain holder
 * with no checks, so any field may stay null.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型作废或者标识过期参数bo
 */
@SdkPublic
public class HisDiscardApiBo {
    /**
     * his实体Number
     * */
    private String entityNumber;
    /**
     * his版本关联BoId的集合
     * */
    private Set<Long> boIdSet;
    /**
     * 标识事件
     */
    private Long eventId;



    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getBoIdSet() {
        return boIdSet;
    }

    public void setBoIdSet(Set<Long> boIdSet) {
        // Keeps the caller's set by reference, so later changes to that set show through
        // getBoIdSet.
        this.boIdSet = boIdSet;
    }


    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null, so an unset set or event id
        // still formats without failing.
        return "HisDiscardApiBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", boIdSet=" + boIdSet +
                ", eventId=" + eventId +
                '}';
    }
}
