/*
 * One row a revise could not apply: the version id and bo id of the submitted row and why it failed.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.sdk.annotation.SdkPublic;

/**
 * 版本修订失败数据BO
 **/
@SdkPublic
public class HisVersionReviseFailDataBo {

    /**
     * 版本id
     */
    private Long versionId;
    /**
     * boId
     */
    private Long boId;
    /**
     * 失败原因
     */
    private String errorMessage;

    /**
     * Leaves all three fields null for the setters to fill.
     */
    public HisVersionReviseFailDataBo() {
        super();
    }

    /**
     * versionId comes before boId and both are Long, so swapped arguments compile without
     * complaint; check the order at each call.
     */
    public HisVersionReviseFailDataBo(Long versionId, Long boId, String errorMessage) {
        this.versionId = versionId;
        this.boId = boId;
        this.errorMessage = errorMessage;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Only errorMessage is quoted; null ids print as null.
     */
    @Override
    public String toString() {
        return "HisVersionReviseFailDataBo{" +
                "versionId=" + versionId +
                ", boId=" + boId +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
