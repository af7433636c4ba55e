/*
 * Names one entity and a list of Long init batch ids for it, and both stay null until their
 * setters run.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;

public class HisInitDeleteParamBo {
    private String entityNumber;
    private List<Long> initBatch;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getInitBatch() {
        return initBatch;
    }

    public void setInitBatch(List<Long> initBatch) {
        this.initBatch = initBatch;
    }
}
