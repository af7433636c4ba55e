/*
 * Carries a batch discard: one HisDiscardApiBo per entity (or per event), all discarded in one
 * transaction. A plain holder with no checks.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 历史模型批量作废参数bo
 */
@SdkPublic
public class HisBatchDiscardApiBo {

    /**
     * 作废参数集合
     */
    private List<HisDiscardApiBo> listHisDiscardApiBo;

    public List<HisDiscardApiBo> getListHisDiscardApiBo() {
        return listHisDiscardApiBo;
    }

    public void setListHisDiscardApiBo(List<HisDiscardApiBo> listHisDiscardApiBo) {
        this.listHisDiscardApiBo = listHisDiscardApiBo;
    }

    @Override
    public String toString() {
        return "HisBatchDiscardApiBo{" +
                "listHisDiscardApiBo=" + listHisDiscardApiBo +
                '}';
    }
}
