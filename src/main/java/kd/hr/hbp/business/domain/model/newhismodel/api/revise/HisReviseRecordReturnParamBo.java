/*
 * Holds one result entry pairing a version id with the revise-record text for that version.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

public class HisReviseRecordReturnParamBo {

    /**
     * 版本id
     */
    private Long versionId;

    /**
     * 版本修订记录
     */
    private String reviseRecord;

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getReviseRecord() {
        return reviseRecord;
    }

    public void setReviseRecord(String reviseRecord) {
        this.reviseRecord = reviseRecord;
    }

    @Override
    public String toString() {
        // The record text is wrapped in single quotes, so leading or trailing spaces stay visible
        // in logs.
        return "HisReviseRecordReturnParamBo{" +
                "versionId=" + versionId +
                ", reviseRecord='" + reviseRecord + '\'' +
                '}';
    }
}
