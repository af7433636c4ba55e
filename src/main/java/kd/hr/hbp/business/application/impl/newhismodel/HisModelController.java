/*
 * Fronts the history-model API through a lazily created singleton, forwarding each call to a
 * domain-service singleton and returning its result untouched. Most methods log the argument on
 * entry and the result on exit through {} placeholders, so the toString output of both appears in
 * the info log. The controller keeps no state and adds no validation, so null handling and
 * ordering rules belong to the services it calls. Exceptions are not caught, so a failing service
 * skips the result log.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisBatchSaveVersion;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDisabledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisLineImportService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.NoLineTimeHisVersionChangeService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcApiService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.discard.HisDiscardService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.event.HisModelEventSearchService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisModelController implements IHisModelController {
    private static final Log LOGGER = LogFactory.getLog(HisModelController.class);

    /**
     * Volatile, so threads passing getInstance's double-checked lock see a fully constructed
     * controller.
     */
    private static volatile HisModelController hisModelController = null;


    public static HisModelController getInstance() {
        // The outer check avoids locking once the controller exists, and the inner one stops two
        // threads that both saw null from creating two controllers.
        if (hisModelController == null) {
            synchronized (HisModelController.class) {
                if (hisModelController == null) {
                    hisModelController = new HisModelController();
                }
            }
        }

        return hisModelController;

    }

    @Override
    public HisResponse<VersionChangeRespData> hisVersionChange(HisVersionParamBo hisVersionParamBo) {
        LOGGER.info("HisModelController hisVersionChange entry,hisVersionParamBo:{}", hisVersionParamBo);
        // Time-line version change goes to HisVersionChangeService, while
        // noLineTimeHisVersionChange below sends the same parameter type to
        // NoLineTimeHisVersionChangeService, so the method called, not the parameter, picks the
        // service.
        HisResponse<VersionChangeRespData> result = HisVersionChangeService.getInstance().hisVersionChange(hisVersionParamBo);
        LOGGER.info("HisModelController hisVersionChange result:{}", result);
        return result;
    }

    @Override
    public HisResponse<VersionChangeRespData> noLineTimeHisVersionChange(HisVersionParamBo hisVersionParamBo) {
        LOGGER.info("HisModelController noLineTimeHisVersionChange entry,hisVersionParamBo:{}", hisVersionParamBo);
        HisResponse<VersionChangeRespData> result = NoLineTimeHisVersionChangeService.getInstance().noLineTimeHisVersionChange(hisVersionParamBo);
        LOGGER.info("HisModelController noLineTimeHisVersionChange result:{}", result);
        return result;
    }

    @Override
    public void revocationEvent(HisTransRevocationListBo hisTransRevocationListBo) {
        LOGGER.info("HisModelController revocationEvent entry,hisTransRevocationListBo:{}", hisTransRevocationListBo);
        // The service returns nothing, so only the entry is logged.
        HisModelEventService.getInstance().revocationEvent(hisTransRevocationListBo);
    }

    @Override
    public HisResponse<BatchVersionChangeRespData> batchHisVersionChange(HisVersionParamListBo hisVersionParamListBo) {
        LOGGER.info("HisModelController batchHisVersionChange entry,hisVersionParamListBo:{}", hisVersionParamListBo);
        // The batch path calls batchSaveEffVersion on HisBatchSaveVersion rather than looping over
        // hisVersionChange, and returns its BatchVersionChangeRespData response as is.
        HisResponse<BatchVersionChangeRespData> result = HisBatchSaveVersion.getInstance().batchSaveEffVersion(hisVersionParamListBo);
        LOGGER.info("HisModelController batchHisVersionChange result:{}", result);
        return result;
    }

    @Override
    public void disableOrEnableBo(HisEnableParamBo hisEnableParamBo) {
        LOGGER.info("HisModelController disableOrEnableBo entry,hisEnableParamBo:{}", hisEnableParamBo);
        // The controller does not branch between disabling and enabling; hisEnableParamBo is
        // passed unchanged.
        HisDisabledService.getInstance().disableOrEnableBo(hisEnableParamBo);
    }

    @Override
    public void deleteBo(HisBaseBo hisBaseBo) {
        LOGGER.info("HisModelController deleteBo entry,hisBaseBo:{}", hisBaseBo);
        // No result exists to log, and any failure reaches the caller as an uncaught exception.
        HisDeleteService.getInstance().deleteBo(hisBaseBo);
    }

    @Override
    public List<String> deleteBoByInitBatch(HisDelVersionApiParam hisDelVersionApiParam) {
        // Unlike the other methods, the two init-batch deletions log neither argument nor result,
        // and return the service's list of strings directly.
        return HisDeleteService.getInstance().deleteBoByInitBatch(hisDelVersionApiParam);
    }

    @Override
    public List<String> deleteBoByInitBatchAndBoid(HisDelVersionApiParam hisDelVersionApiParam) {
        // Same service as deleteBoByInitBatch with the same parameter type, but it calls the
        // AndBoid variant.
        return HisDeleteService.getInstance().deleteBoByInitBatchAndBoid(hisDelVersionApiParam);
    }

    @Override
    public HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo) {
        LOGGER.info("HisModelController hisLineImportData entry,hisImportBo:{}", hisImportBo);
        // Line-time imports use HisLineImportService, and non-line imports below use
        // HisNonLineTimeService; both take HisImportBo and return ImportRespData.
        HisResponse<ImportRespData> result = HisLineImportService.getInstance().hisLineImportData(hisImportBo);
        LOGGER.info("HisModelController hisLineImportData result:{}", result);
        return result;
    }

    @Override
    public HisInitReturnBo buildImportFilter(String mainEntityNumber, String f7FieldName, String baseEntityNumber) {
        LOGGER.info("HisModelController buildImportFilter entry,mainEntityNumber:{},f7FieldName:{},baseEntityNumber:{}", mainEntityNumber, f7FieldName, baseEntityNumber);
        // The three identifiers are logged and forwarded to HisCommonService in the same order.
        HisInitReturnBo result = HisCommonService.getInstance().buildImportFilter(mainEntityNumber, f7FieldName, baseEntityNumber);
        LOGGER.info("HisModelController buildImportFilter result:{}", result);
        return result;
    }

    @Override
    public HisResponse<ImportRespData> hisNonLineImportData(HisImportBo hisImportBo) {
        LOGGER.info("HisModelController hisNonLineImportData entry,hisImportBo:{}", hisImportBo);
        HisResponse<ImportRespData> result = HisNonLineTimeService.getInstance().hisNonLineImportData(hisImportBo);
        LOGGER.info("HisModelController hisNonLineImportData result:{}", result);
        return result;
    }

    @Override
    public String entityInhRelation(String entityNumber) {
        LOGGER.info("HisModelController entityInhRelation entry,entityNumber:{}", entityNumber);
        // Shares HisCommonService with buildImportFilter, forwarding the single entityNumber and
        // logging the returned string before returning it.
        String result = HisCommonService.getInstance().entityInhRelation(entityNumber);
        LOGGER.info("HisModelController entityInhRelation result:{}", result);
        return result;
    }

    @Override
    public void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo) {
        LOGGER.info("HisModelController batchDiscardBoData entry,hisBatchDiscardApiBo:{}", hisBatchDiscardApiBo);
        // Batch and single discard both go to HisDiscardService through separate methods and
        // return nothing, so only the entry is logged.
        HisDiscardService.getInstance().batchDiscardBoData(hisBatchDiscardApiBo);
    }

    @Override
    public void discardBoData(HisDiscardApiBo hisDiscardApiBo) {
        LOGGER.info("HisModelController discardBoData entry,hisDiscardApiBo:{}", hisDiscardApiBo);
        HisDiscardService.getInstance().discardBoData(hisDiscardApiBo);
    }

    @Override
    public HrApiResponse<HisVersionReviseResultBo> reviseVersion(HisVersionReviseParamBo hisVersionReviseParamBo) {
        LOGGER.info("HisModelController reviseVersion entry,hisVersionReviseParamBo:{}", hisVersionReviseParamBo);
        // This method and those below return HrApiResponse rather than HisResponse, passing on
        // whatever the services build.
        HrApiResponse<HisVersionReviseResultBo> result = HisVersionReviseService.getInstance().reviseVersionApi(hisVersionReviseParamBo);
        LOGGER.info("HisModelController reviseVersion result:{}", result);
        return result;
    }

    @Override
    public HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(HisReviseRecordParamBo hisReviseRecordParamBo) {
        LOGGER.info("HisModelController getReviseRecord entry,hisVersionReviseParamBo:{}", hisReviseRecordParamBo);
        // The HisReviseRecordParamBo is forwarded to the same HisVersionReviseService that
        // reviseVersion uses.
        HrApiResponse<List<HisReviseRecordReturnParamBo>> result = HisVersionReviseService.getInstance().getReviseRecord(hisReviseRecordParamBo);
        LOGGER.info("HisModelController getReviseRecord result:{}", result);
        return result;
    }

    @Override
    public HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam hisVersionCalcApiParam) {
        LOGGER.info("HisModelController hisVersionSaveCalc entry,hisVersionCalcApiParam:{}", hisVersionCalcApiParam);
        // hisVersionSaveCalc maps to calcTipsVo on HisVersionCalcApiService, and the response
        // passes through unchanged.
        HrApiResponse<HisVersionCalcApiResult> result = HisVersionCalcApiService.getInstance().calcTipsVo(hisVersionCalcApiParam);
        LOGGER.info("HisModelController hisVersionSaveCalc result:{}", result);
        return result;
    }

    @Override
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam hisSearchLaterEventParam) {
        LOGGER.info("HisModelController searchLaterEvent entry,hisSearchLaterEventParam:{}", hisSearchLaterEventParam);
        // Goes to HisModelEventSearchService, not to the HisModelEventService that revocationEvent
        // uses.
        HrApiResponse<HisSearchLaterEventResult> result = HisModelEventSearchService.getInstance().searchLaterEventApi(hisSearchLaterEventParam);
        LOGGER.info("HisModelController searchLaterEvent result:{}", result);
        return result;    }
}
