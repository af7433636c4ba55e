/*
 * One version row written by an event, by its id.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisTransVersionBo {

    /*** 版本id*/
    private Long versionId;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    @Override
    public String toString() {
        return "HisTransVersionBo{versionId=" + versionId + '}';
    }
}
