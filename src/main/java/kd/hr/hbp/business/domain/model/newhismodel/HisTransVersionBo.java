/*
 * One version row written by an event, by its id, with the row as it was stored before the write
 * (null for a version the event creates).
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisTransVersionBo {

    /*** 版本id*/
    private Long versionId;

    /*** 写入前的版本数据，新建的版本为空*/
    private DynamicObject preVersion;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public DynamicObject getPreVersion() {
        return preVersion;
    }

    public void setPreVersion(DynamicObject preVersion) {
        this.preVersion = preVersion;
    }

    @Override
    public String toString() {
        return "HisTransVersionBo{versionId=" + versionId + '}';
    }
}
