/*
 * Declares the initialization steps the controller offers; each returns an HrApiResponse whose
 * payload pairs the processed data with per-record error messages.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDeleteByBatchBo;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 初始化控制器接口
 */
public interface IHisModelInitController {

    /**
     * Validation and initialization take the same parameter type, so one parameter object can be
     * checked first and then submitted.
     */
    public HrApiResponse<HisInitValidateDataAndError> initBoValidate(HisInitBoApiParam hisInitBoApiParam);

    public HrApiResponse<HisInitDataAndError> initBo(HisInitBoApiParam hisInitBoApiParam);

    /**
     * Validate, save and confirm share one parameter type and one result type, so callers can run
     * them in turn on the same parameter object.
     */
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidate(HisInitVersionApiParam hisInitVersionApiParam);

    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionSave(HisInitVersionApiParam hisInitVersionApiParam);

    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionConfirm(HisInitVersionApiParam hisInitVersionApiParam);

    public HrApiResponse HisInitDeleteByBatch(HisInitDeleteByBatchBo hisInitDeleteByBatchBo);

}
