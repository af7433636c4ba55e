/*
 * Carries the inputs of one enable or disable request: the history business object, an effective
 * date, the disable flag, attachments keyed by a Long id, the atomic-transaction flag and an event
 * id. It is a plain mutable holder with no checks. Every setter overwrites its field, and every
 * getter returns the stored reference, so a caller that changes the returned map changes the
 * request too.
 */
package kd.hr.hbp.business.domain.model.newhismodel.enable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

/**
 * 启用/停用 params
 */
@SdkPublic
public class HisEnableParamBo {

    /**
     * his BO
     */
    private HisBaseBo hisBaseBo;

    /**
     * 生效日期
     */
    private Date effectDate;

    /**
     * 是否停用
     */
    private boolean isDisabled = true;

    /**
     * 附件
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    /**
     * 是否原子事务
     */
    private boolean atomicTrans = true;

    /**
     * 事件ID
     */
    private Long eventId;


    public HisBaseBo getHisBaseBo() {
        return hisBaseBo;
    }

    public void setHisBaseBo(HisBaseBo hisBaseBo) {
        this.hisBaseBo = hisBaseBo;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    /**
     * Defaults to true, so a newly built instance asks for a disable until setDisabled(false) is
     * called.
     */
    public boolean isDisabled() {
        return isDisabled;
    }

    public void setDisabled(boolean disabled) {
        isDisabled = disabled;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    /**
     * Also defaults to true when it is never set.
     */
    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        // Prints every field, including the whole attachment map, through each value's own
        // toString.
        return "HisEnableParamBo{" +
                "hisBaseBo=" + hisBaseBo +
                ", effectDate=" + effectDate +
                ", isDisabled=" + isDisabled +
                ", mapHisAttachmentBos=" + mapHisAttachmentBos +
                ", atomicTrans=" + atomicTrans +
                ", eventId=" + eventId +
                '}';
    }
}
