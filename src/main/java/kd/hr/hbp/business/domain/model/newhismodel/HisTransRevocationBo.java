/*
 * Holds what a retry of a failed effect write needs for one entity: the entity number and the list
 * of bo ids. The eventId is kept only for callers of the deprecated accessors. Instances are
 * gathered in HisTransRevocationListBo, which carries its own eventId for the whole group.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 单据升效数据库数据失败重试用
 **/
@SdkPublic
public class HisTransRevocationBo {

    /**
     * 升效的实体
     */
    private String entityNumber;
    /**
     * 核准事件
     */
    @Deprecated
    private Long eventId;
    /**
     * 升效的bo id集合
     */
    private List<Long> boId;

    public HisTransRevocationBo(){
        super();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 核准事件
     */
    @Deprecated
    public Long getEventId() {
        // Returns null unless the deprecated setter was called; the eventId on
        // HisTransRevocationListBo is a separate field that is set independently.
        return eventId;
    }

    /**
     * 核准事件
     */
    @Deprecated
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public List<Long> getBoId() {
        return boId;
    }

    public void setBoId(List<Long> boId) {
        this.boId = boId;
    }

    /**
     * The deprecated eventId is still printed, so a value that was set remains visible in logs.
     */
    @Override
    public String toString() {
        return "HisTransRevocationBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", eventId=" + eventId +
                ", boId=" + boId +
                '}';
    }
}
