/*
 * One effective-date range of a version: its start (bsed) and end (bsled), the id of the row it
 * belongs to and the index of that row in the caller's input.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Date;

public class EffStartEndDateBo {

    /*** 数据id*/
    private Long id;

    /*** 数据在传入数组中的下标*/
    private int dataEntityIndex;

    /*** 生效日期*/
    private Date effectStartDate;

    /*** 失效日期*/
    private Date effectEndDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public Date getEffectStartDate() {
        return effectStartDate;
    }

    public void setEffectStartDate(Date effectStartDate) {
        this.effectStartDate = effectStartDate;
    }

    public Date getEffectEndDate() {
        return effectEndDate;
    }

    public void setEffectEndDate(Date effectEndDate) {
        this.effectEndDate = effectEndDate;
    }

    @Override
    public String toString() {
        return "EffStartEndDateBo{" +
                "id=" + id +
                ", dataEntityIndex=" + dataEntityIndex +
                ", effectStartDate=" + effectStartDate +
                ", effectEndDate=" + effectEndDate +
                '}';
    }
}
