/*
 * Declares the checks run on history-model rows before temporary or effective versions are saved,
 * and on save.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHisValidateService {
    void validateAndProcessTempVersion(HisVersionParamBo hisVersionParamBo, HRBaseServiceHelper serviceHelper);

    void validateEffVersion(HisVersionParamBo hisVersionParamBo);

    void saveValidate(DynamicObject[] dys);
}
