/*
 * How saving a new range changes one stored version: the version (id and label), its stored range,
 * the range it keeps (first), the range split off after the new one (second) and its new status.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;

public class HisVersionCalcResult {

    /*** 版本id*/
    private Long id;

    /*** 版本号*/
    private String version;

    /*** 新的数据状态*/
    private String newDataStatus;

    /*** 原生失效日期*/
    private EffStartEndDateBo oldEffStartEndDateBo;

    /*** 修改后的生失效日期*/
    private EffStartEndDateBo firstEffStartEndDateBo;

    /*** 拆分出的新版本生失效日期*/
    private EffStartEndDateBo secondEffStartEndDateBo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getNewDataStatus() {
        return newDataStatus;
    }

    public void setNewDataStatus(String newDataStatus) {
        this.newDataStatus = newDataStatus;
    }

    public EffStartEndDateBo getOldEffStartEndDateBo() {
        return oldEffStartEndDateBo;
    }

    public void setOldEffStartEndDateBo(EffStartEndDateBo oldEffStartEndDateBo) {
        this.oldEffStartEndDateBo = oldEffStartEndDateBo;
    }

    public EffStartEndDateBo getFirstEffStartEndDateBo() {
        return firstEffStartEndDateBo;
    }

    public void setFirstEffStartEndDateBo(EffStartEndDateBo firstEffStartEndDateBo) {
        this.firstEffStartEndDateBo = firstEffStartEndDateBo;
    }

    public EffStartEndDateBo getSecondEffStartEndDateBo() {
        return secondEffStartEndDateBo;
    }

    public void setSecondEffStartEndDateBo(EffStartEndDateBo secondEffStartEndDateBo) {
        this.secondEffStartEndDateBo = secondEffStartEndDateBo;
    }
}
