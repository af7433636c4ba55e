/*
 * Holds attachment data returned for one history-model entity. It pairs the entity number with a
 * map from a Long id to the list of HisAttachmentBo entries for that id. Nothing is checked, so
 * the map may be null or empty and any list may be empty.
 */
package kd.hr.hbp.business.domain.model.newhismodel.api.attachment;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;
import kd.sdk.annotation.SdkPublic;

/**
 * @desc 历史模型附件数据返回bo
 */
@SdkPublic
public class HisAttachmentDataBo {

    /**
     * 实体number
     */
    private String entityNumber;

    /**
     * 附件数据Map
     */
    private Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Map<Long, List<HisAttachmentBo>> getMapHisAttachmentBos() {
        return mapHisAttachmentBos;
    }

    /**
     * Keeps the given map reference, so a caller that later changes it changes what this object
     * returns.
     */
    public void setMapHisAttachmentBos(Map<Long, List<HisAttachmentBo>> mapHisAttachmentBos) {
        this.mapHisAttachmentBos = mapHisAttachmentBos;
    }

    @Override
    public String toString() {
        // The map's own toString prints every entry in every list, so large results give long log
        // lines.
        return "HisAttachmentDataBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", mapHisAttachmentBos=" + mapHisAttachmentBos +
                '}';
    }
}
