/*
 * Declares deletion operations for history-model business objects: removing an object's event
 * data, removing the object itself, or removing records selected by an initialization batch,
 * optionally narrowed by boid.
 */
package kd.hr.hbp.business.domain.service.newhismodel;

import java.util.List;

import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;

public interface IHisDeleteService {
    void deleteBoEventData(HisBaseBo hisBaseBo);

    void deleteBo(HisBaseBo hisBaseBo);

    List<String> deleteBoByInitBatch(HisDelVersionApiParam apiParam);

    List<String> deleteBoByInitBatchAndBoid(HisDelVersionApiParam apiParam);
}
