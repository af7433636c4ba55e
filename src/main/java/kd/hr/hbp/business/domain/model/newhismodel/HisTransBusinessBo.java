/*
 * One business object within an event: its entity, its boid and the versions the event wrote.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * Middle level of an event record: HisTransBo holds a list of these, and each one holds its
 * HisTransVersionBo versions.
 */
public class HisTransBusinessBo {

    /*** 业务对象id*/
    private Long boId;

    /*** 实体编码*/
    private String entityNumber;

    /*** 版本事件*/
    private List<HisTransVersionBo> listHisTransVersionBo;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the held list itself, null until set.
     */
    public List<HisTransVersionBo> getListHisTransVersionBo() {
        return listHisTransVersionBo;
    }

    public void setListHisTransVersionBo(List<HisTransVersionBo> listHisTransVersionBo) {
        this.listHisTransVersionBo = listHisTransVersionBo;
    }

    /**
     * Nested versions print through HisTransVersionBo.toString, which shows only versionId, so the
     * stored pre-write rows never appear in this text.
     */
    @Override
    public String toString() {
        return "HisTransBusinessBo{" +
                "boId=" + boId +
                ", entityNumber='" + entityNumber + '\'' +
                ", listHisTransVersionBo=" + listHisTransVersionBo +
                '}';
    }
}
