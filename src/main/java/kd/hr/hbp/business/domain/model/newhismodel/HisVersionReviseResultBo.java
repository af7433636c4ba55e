/*
 * Reports the outcome of a revise: counts of successes and failures, a list of failed items, and a
 * HisVersionReviseReturnDataBo for the rows that succeeded. The list and the return-data object
 * are created eagerly, so a fresh result returns neither as null. The two counts are Long objects
 * that stay null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

/**
 * 版本修订结果BO
 **/
public class HisVersionReviseResultBo {

    /**
     * 成功的总数
     */
    private Long successCount;
    /**
     * 失败的总数
     */
    private Long failtCount;
    /**
     * 失败的错误数据，若无失败数据返回空集合
     */
    private List<HisVersionReviseFailDataBo> failDataBos = new ArrayList<>();
    /**
     * 成功的数据实体，若无，返回空
     */
    private HisVersionReviseReturnDataBo returnDataBo = new HisVersionReviseReturnDataBo();

    /**
     * Null until set, so unboxing it to long without a check throws a NullPointerException.
     */
    public Long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(Long successCount) {
        this.successCount = successCount;
    }

    /**
     * Also a Long that starts null; a result with no failures reports 0 only if the filler sets
     * it.
     */
    public Long getFailtCount() {
        return failtCount;
    }

    public void setFailtCount(Long failtCount) {
        this.failtCount = failtCount;
    }

    public List<HisVersionReviseFailDataBo> getFailDataBos() {
        return failDataBos;
    }

    /**
     * Accepts null, which would replace the empty-list default that readers of a fresh result can
     * otherwise rely on.
     */
    public void setFailDataBos(List<HisVersionReviseFailDataBo> failDataBos) {
        this.failDataBos = failDataBos;
    }

    public HisVersionReviseReturnDataBo getReturnDataBo() {
        return returnDataBo;
    }

    /**
     * Accepts null, which would replace the empty instance created by the field initialiser.
     */
    public void setReturnDataBo(HisVersionReviseReturnDataBo returnDataBo) {
        this.returnDataBo = returnDataBo;
    }

    /**
     * Nested objects print through their own toString, so the failed items and returned rows
     * appear inline.
     */
    @Override
    public String toString() {
        return "HisVersionReviseResultBo{" +
                "successCount=" + successCount +
                ", failtCount=" + failtCount +
                ", failDataBos=" + failDataBos +
                ", returnDataBo=" + returnDataBo +
                '}';
    }
}
