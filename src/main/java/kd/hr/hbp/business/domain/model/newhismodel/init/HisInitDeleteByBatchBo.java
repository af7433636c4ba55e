/*
 * Groups several delete requests into one object, each naming an entity and the init batches for
 * it, and keeps the list exactly as passed.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;

public class HisInitDeleteByBatchBo {
    private List<HisInitDeleteParamBo> hisInitDeleteParamBoList;

    public List<HisInitDeleteParamBo> getHisInitDeleteParamBoList() {
        return hisInitDeleteParamBoList;
    }

    public void setHisInitDeleteParamBoList(List<HisInitDeleteParamBo> hisInitDeleteParamBoList) {
        this.hisInitDeleteParamBoList = hisInitDeleteParamBoList;
    }
}
