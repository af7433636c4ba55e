/*
 * Describes the result of a version maintenance call for one entity: the event id, the entity
 * number and the rows after processing. It is the element type of BatchVersionChangeRespData's
 * list and the parent of ImportRespData. All three fields start null and are stored and returned
 * by reference.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 版本变动返回值信息
 */
@SdkPublic
public class VersionChangeRespData {

    /**
     *核准事件ID
     */
    private Long eventId;

    /**
     * 实体编码
     */
    private String entityNumber;

    /**
     * 版本维护接口处理后的数据
     */
    private DynamicObject[] newDynamicObjects;

    /**
     * Null until set; in a batch, each element's value is set separately from the batch-level
     * eventId.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the processed rows as stored, null until set.
     */
    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public void setNewDynamicObjects(DynamicObject[] newDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
    }

    /**
     * Rows go through hisDynaObjectArrToString instead of the default array toString, which shows
     * only a type tag and hash code.
     */
    @Override
    public String toString() {
        return "VersionChangeRespData{" +
                "eventId=" + eventId +
                ", entityNumber='" + entityNumber + '\'' +
                ", newDynamicObjects=" + HRDynamicObjectUtils.hisDynaObjectArrToString(newDynamicObjects) +
                '}';
    }
}
