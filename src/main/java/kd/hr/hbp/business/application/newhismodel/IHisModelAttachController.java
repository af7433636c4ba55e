/*
 * Declares the attachment operations of the history-model controller: read the stored attachments
 * of records as HisAttachmentBo lists, and write such lists back.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;

/**
 * 历史模型附件控制器接口
 */
public interface IHisModelAttachController {

    HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo);

    void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentDataBo);
}
