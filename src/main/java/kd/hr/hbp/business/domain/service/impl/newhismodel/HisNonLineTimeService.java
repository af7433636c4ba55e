/*
 * Imports rows of a history entity without a time line. Each row is written as a change of its
 * business object (NoLineTimeHisVersionChangeService): a history snapshot and the current row, a row
 * without boid starting a new business object. All in one transaction. The answer carries the import
 * type and the pks of the imported business objects' current rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public class HisNonLineTimeService {

    private static volatile HisNonLineTimeService hisNonLineTimeService = null;

    private HisNonLineTimeService() {
    }

    public static HisNonLineTimeService getInstance() {
        if (hisNonLineTimeService == null) {
            synchronized (HisNonLineTimeService.class) {
                if (hisNonLineTimeService == null) {
                    hisNonLineTimeService = new HisNonLineTimeService();
                }
            }
        }
        return hisNonLineTimeService;
    }

    /**
     * 非时序历史数据导入：校验失败时不保存任何数据，返回失败信息
     */
    public HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo) {
        return HisVersionChangeService.callInTx(failures -> {
            DynamicObject[] rows = HisLineImportService.getImportRows(hisImportBo);
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEntityNumber(rows[0].getDataEntityType().getName());
            hisVersionParamBo.setHisDyns(rows);
            VersionChangeRespData changed = NoLineTimeHisVersionChangeService.getInstance().changeVersion(hisVersionParamBo);
            return HisLineImportService.buildImportRespData(hisImportBo.getImportType(), changed, rows);
        });
    }
}
