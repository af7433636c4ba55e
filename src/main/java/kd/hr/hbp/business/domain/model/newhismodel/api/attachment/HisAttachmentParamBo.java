/*
 * Carries a query for history-model attachments by id: the entity number and the set of ids to
 * look up. Because a Set is used, duplicate ids collapse to one; nothing here rejects null or
 * empty input.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

/**
 * @desc 历史模型附件通过id查询参数bo
 */
@SdkPublic
public class HisAttachmentParamBo {

    /**
     * 实体number
     */
    private String entityNumber;


    /**
     * id集合
     */
    private Set<Long> idSet;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    /**
     * Stores the caller's set by reference rather than copying it.
     */
    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    @Override
    public String toString() {
        return "HisAttachmentParamBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", idSet=" + idSet +
                '}';
    }
}
