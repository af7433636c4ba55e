/*
 * Pairs an entity number with a list of Long ids for that entity, as one entity entry of a
 * later-event result.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event.result;

import java.util.List;

/**
 * 后继事件实体对象
 */
public class LaterEventEntityBo {

    private String entityNumber;
    private List<Long> boIdList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored list itself, so a caller that adds ids changes this object, and it stays
     * null until it is set.
     */
    public List<Long> getBoIdList() {
        return boIdList;
    }

    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }

    @Override
    public String toString() {
        return "LaterEventEntityBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", boIdList=" + boIdList +
                '}';
    }
}
