/*
 * Carries every input for inserting base-data versions of one entity. The rows are in hisDyns, the
 * matching first-version ids in firstVersionIds, and custom values and attachment lists keyed by
 * Long are held alongside, plus flags that switch steps on or off. A bare instance takes effect at
 * once, is not atomic, processes attachments, validates dates, uses personal data type 0 and has
 * cancel_notSupported false. Several of these are batched in HisVersionParamListBo, which has its
 * own effImmediately, atomicTrans, mainBoId and eventId fields at batch level.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料版本信息插入BO
 **/
@SdkPublic
public class HisVersionParamBo {


    /**
     * 实体
     */
    private String entityNumber;
    /**
     * 是否立即生效
     */
    private boolean effImmediately = true;
    /**
     * 是否原子性事务
     */
    private boolean atomicTrans = false;
    /**
     * 是否需要处理附件
     */
    private boolean needProcessAttachment = true;
    /**
     * 单据数据
     */
    private DynamicObject[] hisDyns;
    /**
     * 首版主键ID集合 这个firstVersionIds集合不适用于新增场景，其他场景，firstVersionIds和hisDyns是一一对应的。
     */
    private long[] firstVersionIds;
    /**
     * 自定义参数
     */
    private List<Map<String,Object>> customizedFiledValue;
    /**
     * 附件
     * List<HisAttachmentBo>为空时不会处理对应单据的附件
     * set.size()=0，取已有附件（与历史版本保持一致）； 1 <= set.size() ，仅处理集合中包含的附件；
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;
    /**
     * operateType
     */
    private String operateType;
    /**
     * mainBoId
     */
    private Long mainBoId;
    /**
     * eventId
     */
    private Long eventId;
    /**
     * 是否校验生效日期与表头生效日期冲突
     */
    private boolean needValidateDate =true;
    /**
     * 防止个人数据出现重复写
     */
    private int personalDataType = 0;
    /**
     * 获取是否需要触发单据取消事件,false=触发,true=不触发
     */
    private boolean cancel_notSupported = false;

    /**
     * Field initialisers run before this constructor body, so a new instance already holds the
     * non-zero defaults (effImmediately, needProcessAttachment and needValidateDate true) instead
     * of Java's plain false.
     */
    public HisVersionParamBo(){
        super();
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Defaults to true, so a caller that does not want the version to take effect right away must
     * set false explicitly.
     */
    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    /**
     * Defaults to false; batching several entities atomically needs an explicit true here or on
     * HisVersionParamListBo.
     */
    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    /**
     * Defaults to true, so attachment processing stays requested unless a caller turns it off.
     */
    public boolean isNeedProcessAttachment() {
        return needProcessAttachment;
    }

    public void setNeedProcessAttachment(boolean needProcessAttachment) {
        this.needProcessAttachment = needProcessAttachment;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public void setHisDyns(DynamicObject[] hisDyns) {
        this.hisDyns = hisDyns;
    }

    /**
     * Outside the add case, an array of three rows in hisDyns pairs with three ids here:
     * firstVersionIds[0] belongs to hisDyns[0], and so on. Changing the order of one array without
     * the other breaks that pairing.
     */
    public long[] getFirstVersionIds() {
        return firstVersionIds;
    }

    public void setFirstVersionIds(long[] firstVersionIds) {
        this.firstVersionIds = firstVersionIds;
    }

    /**
     * Stored and returned as given; it stays null unless set, and toString does not print it.
     */
    public List<Map<String, Object>> getCustomizedFiledValue() {
        return customizedFiledValue;
    }

    public void setCustomizedFiledValue(List<Map<String, Object>> customizedFiledValue) {
        this.customizedFiledValue = customizedFiledValue;
    }

    /**
     * Has no default, so it stays null until set, unlike needProcessAttachment which starts true.
     */
    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    /**
     * 核准事件
     */
    public Long getEventId() {
        return eventId;
    }

    /**
     * 核准事件
     */
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Defaults to true, which asks for the effective date to be checked against the header
     * effective date.
     */
    public boolean isNeedValidateDate() {
        return needValidateDate;
    }

    public void setNeedValidateDate(boolean needValidateDate) {
        this.needValidateDate = needValidateDate;
    }

    /**
     * Defaults to 0 and is stored as a plain int, with no range check in this class.
     */
    public int getPersonalDataType() {
        return personalDataType;
    }

    public void setPersonalDataType(int personalDataType) {
        this.personalDataType = personalDataType;
    }

    /**
     * Defaults to false, which under the field's note means the cancel event is triggered unless a
     * caller sets true.
     */
    public boolean isCancel_notSupported() {
        return cancel_notSupported;
    }

    public void setCancel_notSupported(boolean cancel_notSupported) {
        this.cancel_notSupported = cancel_notSupported;
    }

    /**
     * firstVersionIds prints element by element through Arrays.toString (for example [101, 102]),
     * and hisDyns goes through hisDynaObjectArrToString.
     */
    @Override
    public String toString() {
        return "HisVersionParamBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", effImmediately=" + effImmediately +
                ", atomicTrans=" + atomicTrans +
                ", needProcessAttachment=" + needProcessAttachment +
                ", hisDyns=" + HRDynamicObjectUtils.hisDynaObjectArrToString(hisDyns) +
                ", firstVersionIds=" + Arrays.toString(firstVersionIds) +
                ", mapHisAttachmentBos=" + mapHisAttachmentBos +
                ", operateType='" + operateType + '\'' +
                ", mainBoId=" + mainBoId +
                ", eventId=" + eventId +
                ", needValidateDate=" + needValidateDate +
                ", personalDataType=" + personalDataType +
                ", cancel_notSupported=" + cancel_notSupported +
                '}';
    }
}
