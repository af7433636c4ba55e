/*
 * Bundles a retry request for one effective event group. It holds the event id, the group number,
 * the entity number and app id under which the event group was registered, and one
 * HisTransRevocationBo per entity with that entity's bo ids. All fields start null. The setters
 * store references and the getters return them as given, so anyone holding the list or its
 * elements can change them.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 单据升效事件数据库数据失败重试用
 **/
@SdkPublic
public class HisTransRevocationListBo {
    
    /**
     * 核准事件退补标识
     */
    private Long eventId;

    /**
     * 生效事件分组编号
     */
    private String eventGroupNumber;
    
    /**
     * 注册的事件组实体编码
     */
    private String resisterEventGroupEntityNumber;

    /**
     * 注册的事件组实体所属应用编码
     */
    private String resisterEventGroupAppId;

    /**
     * hisTransRevocationBoList
     */
    private List<HisTransRevocationBo> listHisTransRevocationBo;

    /**
     * Leaves every field null, including the list, so a caller iterating
     * getListHisTransRevocationBo must check for null first.
     */
    public HisTransRevocationListBo(){
        super();
    }

    /**
     * This eventId belongs to the whole group and is separate from the deprecated eventId that
     * each HisTransRevocationBo element may also hold.
     */
    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventGroupNumber() {
        return eventGroupNumber;
    }

    public void setEventGroupNumber(String eventGroupNumber) {
        this.eventGroupNumber = eventGroupNumber;
    }

    public String getResisterEventGroupEntityNumber() {
        return resisterEventGroupEntityNumber;
    }

    public void setResisterEventGroupEntityNumber(String resisterEventGroupEntityNumber) {
        this.resisterEventGroupEntityNumber = resisterEventGroupEntityNumber;
    }

    public String getResisterEventGroupAppId() {
        return resisterEventGroupAppId;
    }

    public void setResisterEventGroupAppId(String resisterEventGroupAppId) {
        this.resisterEventGroupAppId = resisterEventGroupAppId;
    }

    /**
     * Each element names its own entity and bo ids, so one request can cover several entities
     * under the same event group.
     */
    public List<HisTransRevocationBo> getListHisTransRevocationBo() {
        return listHisTransRevocationBo;
    }

    public void setListHisTransRevocationBo(List<HisTransRevocationBo> listHisTransRevocationBo) {
        this.listHisTransRevocationBo = listHisTransRevocationBo;
    }

    /**
     * The list prints through each element's toString, so the output includes every nested entity
     * number, event id and bo id list.
     */
    @Override
    public String toString() {
        return "HisTransRevocationListBo{" +
                "eventId=" + eventId +
                ", eventGroupNumber='" + eventGroupNumber + '\'' +
                ", resisterEventGroupEntityNumber='" + resisterEventGroupEntityNumber + '\'' +
                ", resisterEventGroupAppId='" + resisterEventGroupAppId + '\'' +
                ", listHisTransRevocationBo=" + listHisTransRevocationBo +
                '}';
    }
}
