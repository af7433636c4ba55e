/*
 * Carries the input for revising existing versions of one entity: the rows to revise, the new
 * attachment lists and the current attachment lists, both keyed by Long, and a flag for syncing
 * personal base data to the main record. The two maps share the same type, so the submitted lists
 * must go in mapHisAttachmentBos and the existing ones in preHisAttachmentBos. Swapping them still
 * compiles. isPersonalDataSyn defaults to true.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 修订接口参数BO
 **/
@SdkPublic
public class HisVersionReviseParamBo {

    /**
     * 实体
     */
    private String entityNumber;
    /**
     * 修订数据集合
     */
    private DynamicObject[] reviseDys;
    /**
     * 修订附件集合
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;
    /**
     * 待修订的现有附件
     */
    private Map<Long, List<HisAttachmentBo>> preHisAttachmentBos;
    /**
     * 是否将个人基础数据更新到主档
     */
    private boolean isPersonalDataSyn = true;

    /**
     * Leaves the array and both maps null, and isPersonalDataSyn true from its initialiser.
     */
    public HisVersionReviseParamBo(){
        super();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject[] getReviseDys() {
        return reviseDys;
    }

    public void setReviseDys(DynamicObject[] reviseDys) {
        this.reviseDys = reviseDys;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    /**
     * Returns the map of existing attachments, which is distinct from getMapHisAttachmentBos even
     * though both have the same type.
     */
    public Map<Long, List<HisAttachmentBo>> getPreHisAttachmentBos() {
        return preHisAttachmentBos;
    }

    public void setPreHisAttachmentBos(Map<Long, List<HisAttachmentBo>> preHisAttachmentBos) {
        this.preHisAttachmentBos = preHisAttachmentBos;
    }

    /**
     * Defaults to true, so personal base data is synced to the main record unless a caller sets
     * false.
     */
    public boolean isPersonalDataSyn() {
        return isPersonalDataSyn;
    }

    public void setPersonalDataSyn(boolean personalDataSyn) {
        isPersonalDataSyn = personalDataSyn;
    }

    /**
     * reviseDys goes through hisDynaObjectArrToString, and both maps print through their own
     * toString.
     */
    @Override
    public String toString() {
        return "HisVersionReviseParamBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", reviseDys=" + HRDynamicObjectUtils.hisDynaObjectArrToString(reviseDys) +
                ", mapHisAttachmentBos=" + mapHisAttachmentBos +
                ", preHisAttachmentBos=" + preHisAttachmentBos +
                ", isPersonalDataSyn=" + isPersonalDataSyn +
                '}';
    }
}
