/*
 * One event to record for history-model data: its batch type and the business objects it touched.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

public class HisTransBo {

    /*** 事务批次类型*/
    private String transBatchType;

    /*** 业务事件*/
    private List<HisTransBusinessBo> listHisTransBusinessBo;

    public String getTransBatchType() {
        return transBatchType;
    }

    public void setTransBatchType(String transBatchType) {
        this.transBatchType = transBatchType;
    }

    public List<HisTransBusinessBo> getListHisTransBusinessBo() {
        return listHisTransBusinessBo;
    }

    public void setListHisTransBusinessBo(List<HisTransBusinessBo> listHisTransBusinessBo) {
        this.listHisTransBusinessBo = listHisTransBusinessBo;
    }

    @Override
    public String toString() {
        return "HisTransBo{" +
                "transBatchType='" + transBatchType + '\'' +
                ", listHisTransBusinessBo=" + listHisTransBusinessBo +
                '}';
    }
}
