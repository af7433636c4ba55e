/*
 * Exposes history-model attachment operations through a lazily created singleton that logs each
 * call and delegates to static methods of HisAttachmentService. generateAttachmentMap returns the
 * service response unchanged, and uploadAttachmentMap only passes its data on.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.newhismodel.IHisModelAttachController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisModelAttachController implements IHisModelAttachController {
    private static final Log LOGGER = LogFactory.getLog(HisModelAttachController.class);

    /**
     * Volatile for the double-checked lock in getInstance, so a thread that sees a non-null value
     * sees a fully built controller.
     */
    private static volatile HisModelAttachController controller = null;

    public static HisModelAttachController getInstance() {
        if (controller == null) {
            synchronized (HisModelAttachController.class) {
                if (controller == null) {
                    controller = new HisModelAttachController();
                }
            }
        }
        return controller;
    }


    @Override
    public HisResponse<HisAttachmentDataBo> generateAttachmentMap(HisAttachmentParamBo hisAttachmentParamBo) {
        LOGGER.info("HisModelAttachController generateAttachmentMap entry,hisAttachmentParamBo:{}", hisAttachmentParamBo);
        // Nothing is caught here, so if the service throws, the exception reaches the caller and
        // the result log line is skipped.
        HisResponse<HisAttachmentDataBo> result = HisAttachmentService.generateAttachmentMap(hisAttachmentParamBo);
        LOGGER.info("HisModelAttachController generateAttachmentMap result:{}", result);
        return result;
    }

    @Override
    public void uploadAttachmentMap(HisAttachmentDataBo hisAttachmentDataBo) {
        LOGGER.info("HisModelAttachController uploadAttachmentMap entry,hisAttachmentDataBo:{}", hisAttachmentDataBo);
        // Only the entry is logged, since the service call returns nothing.
        HisAttachmentService.uploadAttachmentMap(hisAttachmentDataBo);
    }
}
