/*
 * Pairs a set of BoIds with the init batches to delete for them, and defines equals and hashCode
 * so instances can sit in a Set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.Objects;
import java.util.Set;

/**
 *<br/>@Description 删除新版bo数据的参数：要删除的BoId集合及其初始化批次</>
 */
public class HisDelVersionBO {

    /*** 要删除的初始化批次*/
    private Set<Long> initBatchs;

    /*** 要删除的BoId集合*/
    private Set<Long> boIds;

    public Set<Long> getInitBatchs() {
        return initBatchs;
    }

    public void setInitBatchs(Set<Long> initBatchs) {
        this.initBatchs = initBatchs;
    }

    public Set<Long> getBoIds() {
        return boIds;
    }

    public void setBoIds(Set<Long> boIds) {
        this.boIds = boIds;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HisDelVersionBO)) return false;
        HisDelVersionBO other = (HisDelVersionBO) o;
        Set<Long> thisBoIds = this.getBoIds();
        Set<Long> otherBoIds = other.getBoIds();
        Set<Long> thisInitBatchs = this.getInitBatchs();
        Set<Long> otherInitBatchs = other.getInitBatchs();
        // If any of the four sets is null the result is false, unless o is this same instance.
        if (thisBoIds != null && otherBoIds != null && thisInitBatchs != null && otherInitBatchs != null){
            // Equality is by content, as in hashCode: BoIds {1,2} with batches {9} does not equal
            // {1} with {9}, either way round.
            return thisBoIds.equals(otherBoIds) && thisInitBatchs.equals(otherInitBatchs);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes both sets by content through Objects.hash, which accepts null sets.
        return Objects.hash(getBoIds(), getInitBatchs());
    }
}
