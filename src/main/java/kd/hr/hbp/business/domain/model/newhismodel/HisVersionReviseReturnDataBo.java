/*
 * Holds the rows saved by a revise for one entity and, per bo id, the attachment list submitted
 * with them. HisVersionReviseResultBo creates one of these by default, and its fields stay null
 * until the revise fills them.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 版本修订返回数据BO
 **/
@SdkPublic
public class HisVersionReviseReturnDataBo {

    /**
     * 实体
     */
    private String entityNumber;
    /**
     * 保存成功后返回的数据实体
     */
    private DynamicObject[] returnData;
    /**
     * 附件相关信息
     * key: boId
     * value: 提交保存时的附件集合
     */
    private Map<Long, List<HisAttachmentBo>> attachmentMap;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the saved array itself, which is null on a default instance.
     */
    public DynamicObject[] getReturnData() {
        return returnData;
    }

    public void setReturnData(DynamicObject[] returnData) {
        this.returnData = returnData;
    }

    /**
     * Returns null when nothing was set, so an empty result must be told apart from a revise that
     * had no attachments.
     */
    public Map<Long, List<HisAttachmentBo>> getAttachmentMap() {
        return attachmentMap;
    }

    public void setAttachmentMap(Map<Long, List<HisAttachmentBo>> attachmentMap) {
        this.attachmentMap = attachmentMap;
    }

    /**
     * The array goes through hisDynaObjectArrToString, and the map prints through its own
     * toString.
     */
    @Override
    public String toString() {
        return "HisVersionReviseReturnDataBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", returnData=" + HRDynamicObjectUtils.hisDynaObjectArrToString(returnData) +
                ", attachmentMap=" + attachmentMap +
                '}';
    }
}
