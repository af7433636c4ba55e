/*
 * Declares a rule that gives history rows their version numbers (hisversion) in place.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;

public interface IVersionNumberGenService {
    void getVersionNumber(HisVersionNumberBo hisVersionNumberBo);
}
