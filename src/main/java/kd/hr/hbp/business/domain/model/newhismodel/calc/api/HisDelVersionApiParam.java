/*
 * Describes a version delete request for one history-model entity in two forms. One is a flat set
 * of init batch ids; the other is a set of HisDelVersionBO entries, each pairing BoIds with their
 * own init batches. Both are held as given, with no cross-check between them.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.Set;

/**
 *<br/>@Description  删除参数bo</>
 */
public class HisDelVersionApiParam {

    /*** 历史模型实体number*/
    private String entityNumber;

    /*** 要删除的某些初始化批次的版本*/
    private Set<Long> initBatchs;

    /*** 需要删除的boId和初始化批次集合*/
    private Set<HisDelVersionBO> hisDelVersionBOs;


    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<HisDelVersionBO> getHisDelVersionBOs() {
        return hisDelVersionBOs;
    }

    /**
     * Because this is a Set, repeated entries are dropped according to HisDelVersionBO's equals
     * and hashCode.
     */
    public void setHisDelVersionBOs(Set<HisDelVersionBO> hisDelVersionBOs) {
        this.hisDelVersionBOs = hisDelVersionBOs;
    }

    public Set<Long> getInitBatchs() {
        return initBatchs;
    }

    public void setInitBatchs(Set<Long> initBatchs) {
        this.initBatchs = initBatchs;
    }
}
