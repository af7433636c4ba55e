/*
 * Identifies which revise records to fetch: one entity number, a single boId, and a list of
 * version ids. Because a List is used, order and duplicates stay as the caller supplies them, and
 * no field is validated.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.revise;

import java.util.List;

public class HisReviseRecordParamBo {
    /**
     * 实体number
     */
    private String entityNumber;

    /**
     * boId
     */
    private Long boId;

    /**
     * 版本id
     */
    private List<Long> versionIds;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public List<Long> getVersionIds() {
        return versionIds;
    }

    public void setVersionIds(List<Long> versionIds) {
        this.versionIds = versionIds;
    }

    @Override
    public String toString() {
        // All three fields are printed, and a null list shows as the text null.
        return "HisReviseRecordParamBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", boId=" + boId +
                ", versionIds=" + versionIds +
                '}';
    }
}
