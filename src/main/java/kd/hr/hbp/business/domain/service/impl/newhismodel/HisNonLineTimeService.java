/*
 * Imports rows of a history entity without a time line. Each row is written as a change of its
 * business object (NoLineTimeHisVersionChangeService): a history snapshot and the current row, a row
 * without boid starting a new business object. All in one transaction. The answer carries the import
 * type and the pks of the imported business objects' current rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

public class HisNonLineTimeService {

    private static final Log LOGGER = LogFactory.getLog(HisNonLineTimeService.class);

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
        HisResponse<ImportRespData> response = new HisResponse<>();
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject[] rows = HisLineImportService.getImportRows(hisImportBo);
                HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
                hisVersionParamBo.setEntityNumber(rows[0].getDataEntityType().getName());
                hisVersionParamBo.setHisDyns(rows);
                VersionChangeRespData changed = NoLineTimeHisVersionChangeService.getInstance().changeVersion(hisVersionParamBo);
                response.setData(HisLineImportService.buildImportRespData(hisImportBo.getImportType(), changed, rows));
            } catch (KDBizException e) {
                txHandle.markRollback();
                LOGGER.error("hisNonLineImportData failed: {}", e.getMessage());
                response.setSuccess(false);
                response.setErrorMessage(e.getMessage());
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
        return response;
    }
}
