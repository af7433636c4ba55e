/*
 * Runs five history-model initialization steps through one lazily created shared instance:
 * business-object validation and initialization, then version validation, save and confirmation.
 * Each step logs its input and hands the parameter to the singleton service of the same purpose.
 * It then turns the returned data-and-error object into an HrApiResponse with the same three-way
 * check. A non-null base validation message fails with that text; a non-empty error-message map
 * fails carrying the whole object; otherwise the step succeeds with the object. The controller
 * keeps no per-call state, so the steps impose no call order here; confirm alone also alters the
 * parameter before delegating. HisInitDeleteByBatch hands each entity's init batches to
 * HisDeleteService.deleteBoByInitBatch.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.newhismodel.IHisModelInitController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDeleteByBatchBo;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDeleteParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisDeleteService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitBoService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitBoValidateService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionConfirmService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionSaveService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.HisInitVersionValidateService;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections.MapUtils;

/**
 * 初始化控制器
 */
@SdkPublic
public class HisModelInitController implements IHisModelInitController {

    /**
     * Shared by all steps to log each parameter on entry and each response on exit, through
     * placeholders that take their string forms.
     */
    private static final Log LOGGER = LogFactory.getLog(HisModelInitController.class);

    /**
     * Must be volatile for the double-checked locking in getInstance, so no thread can see a
     * reference to an instance whose construction has not finished.
     */
    private static volatile HisModelInitController controller = null;

    /**
     * Private so that getInstance is the only way to obtain the controller.
     */
    private HisModelInitController() {

    }

    /**
     * Creates the instance on first call only, holding the class lock just while it may still be
     * null.
     */
    public static HisModelInitController getInstance() {
        // The unlocked check skips the lock once the instance exists. Both checks are needed: if
        // threads A and B both find null here, A enters the lock and builds the instance, and then
        // B, entering after it, finds it set at the inner check and returns A's.
        if (controller == null) {
            synchronized (HisModelInitController.class) {
                if (controller == null) {
                    controller = new HisModelInitController();
                }
            }
        }
        return controller;
    }

    /**
     * Base validation takes precedence over per-record errors. When it is present, the response
     * carries only its message, and the detailed data is not returned.
     */
    @Override
    public HrApiResponse<HisInitValidateDataAndError> initBoValidate(HisInitBoApiParam hisInitBoApiParam) {
        LOGGER.info("HisModelInitController initBoValidate entry,hisInitBoApiParam:{}", hisInitBoApiParam);
        HisInitValidateDataAndError hisInitValidateDataAndError =
                HisInitBoValidateService.getInstance().initBoValidate(hisInitBoApiParam);

        String baseValidateResult = hisInitValidateDataAndError.getBaseValidateResult();
        HrApiResponse<HisInitValidateDataAndError> result;
        // Only null counts as passing here, so any message set by the service makes the call fail,
        // whatever the error map holds.
        if (baseValidateResult != null) {
            result = HrApiResponse.fail(baseValidateResult);
        } else {
            Map errorMessageListMap = hisInitValidateDataAndError.getErrorMessageListMap();
            // MapUtils.isNotEmpty is false for both a null and an empty map, so a missing map is
            // treated as having no errors and the call succeeds.
            if (MapUtils.isNotEmpty(errorMessageListMap)) {
                result = HrApiResponse.fail(hisInitValidateDataAndError);
            } else {
                result = HrApiResponse.success(hisInitValidateDataAndError);
            }
        }
        LOGGER.info("HisModelInitController initBoValidate result:{}", result);
        return result;
    }

    /**
     * Classifies the initialization result by the same order of checks as initBoValidate, so the
     * same input fails in the same way at both steps.
     */
    @Override
    public HrApiResponse<HisInitDataAndError> initBo(HisInitBoApiParam hisInitBoApiParam) {
        LOGGER.info("HisModelInitController initBo entry,hisInitBoApiParam:{}", hisInitBoApiParam);
        HisInitDataAndError hisInitDataAndError = HisInitBoService.getInstance().initBo(hisInitBoApiParam);

        String baseValidateResult = hisInitDataAndError.getBaseValidateResult();
        HrApiResponse<HisInitDataAndError> result;
        if (baseValidateResult != null) {
            result = HrApiResponse.fail(baseValidateResult);
        } else {
            Map errorMessageListMap = hisInitDataAndError.getErrorMessageListMap();
            if (MapUtils.isNotEmpty(errorMessageListMap)) {
                result = HrApiResponse.fail(hisInitDataAndError);
            } else {
                result = HrApiResponse.success(hisInitDataAndError);
            }
        }
        LOGGER.info("HisModelInitController initBo result:{}", result);
        return result;
    }

    /**
     * Version validation, answered with the same result type that save and confirm return, so
     * callers can read all three alike.
     */
    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionValidate(HisInitVersionApiParam hisInitVersionApiParam) {
        LOGGER.info("HisModelInitController initVersionValidate entry,hisInitVersionApiParam:{}", hisInitVersionApiParam);
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError =
                HisInitVersionValidateService.getInstance().initVersionValidate(hisInitVersionApiParam);

        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        HrApiResponse<HisInitVersionValidateDataAndError> result;
        if (baseValidateResult != null) {
            result = HrApiResponse.fail(baseValidateResult);
        } else {
            Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
            if (MapUtils.isNotEmpty(errorMessageListMap)) {
                result = HrApiResponse.fail(hisInitVersionValidateDataAndError);
            } else {
                result = HrApiResponse.success(hisInitVersionValidateDataAndError);
            }
        }
        LOGGER.info("HisModelInitController initVersionValidate result:{}", result);
        return result;
    }

    /**
     * Save delegates to its own service but reports failures by the same rule as validation.
     */
    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionSave(HisInitVersionApiParam hisInitVersionApiParam) {
        LOGGER.info("HisModelInitController initVersionSave entry,hisInitVersionApiParam:{}", hisInitVersionApiParam);
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError =
                HisInitVersionSaveService.getInstance().initVersionSave(hisInitVersionApiParam);

        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        HrApiResponse<HisInitVersionValidateDataAndError> result;
        if (baseValidateResult != null) {
            result = HrApiResponse.fail(baseValidateResult);
        } else {
            Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
            if (MapUtils.isNotEmpty(errorMessageListMap)) {
                result = HrApiResponse.fail(hisInitVersionValidateDataAndError);
            } else {
                result = HrApiResponse.success(hisInitVersionValidateDataAndError);
            }
        }
        LOGGER.info("HisModelInitController initVersionSave result:{}", result);
        return result;
    }

    @Override
    public HrApiResponse<HisInitVersionValidateDataAndError> initVersionConfirm(HisInitVersionApiParam hisInitVersionApiParam) {
        LOGGER.info("HisModelInitController initVersionConfirm entry,hisInitVersionApiParam:{}", hisInitVersionApiParam);
        // Set on the caller's own parameter object before delegating, so the confirm service reads
        // it, and the caller sees it as true after the call returns.
        hisInitVersionApiParam.setEffImmediately(true); //初始化确认时直接生效
        HisInitVersionValidateDataAndError hisInitVersionValidateDataAndError =
                HisInitVersionConfirmService.getInstance().initVersionConfirm(hisInitVersionApiParam);

        String baseValidateResult = hisInitVersionValidateDataAndError.getBaseValidateResult();
        HrApiResponse<HisInitVersionValidateDataAndError> result;
        if (baseValidateResult != null) {
            result = HrApiResponse.fail(baseValidateResult);
        } else {
            Map errorMessageListMap = hisInitVersionValidateDataAndError.getErrorMessageListMap();
            if (MapUtils.isNotEmpty(errorMessageListMap)) {
                result = HrApiResponse.fail(hisInitVersionValidateDataAndError);
            } else {
                result = HrApiResponse.success(hisInitVersionValidateDataAndError);
            }
        }
        LOGGER.info("HisModelInitController initVersionConfirm result:{}", result);
        return result;
    }

    /**
     * Deletes the unfinished init batches of each entity in turn and answers the messages of all
     * of them (deleted, or why not).
     */
    @Override
    public HrApiResponse HisInitDeleteByBatch(HisInitDeleteByBatchBo hisInitDeleteByBatchBo) {
        List<String> messages = new ArrayList<>(8);
        for (HisInitDeleteParamBo hisInitDeleteParamBo : hisInitDeleteByBatchBo.getHisInitDeleteParamBoList()) {
            HisDelVersionApiParam hisDelVersionApiParam = new HisDelVersionApiParam();
            hisDelVersionApiParam.setEntityNumber(hisInitDeleteParamBo.getEntityNumber());
            hisDelVersionApiParam.setInitBatchs(hisInitDeleteParamBo.getInitBatch() == null ? null : new HashSet<>(hisInitDeleteParamBo.getInitBatch()));
            messages.addAll(HisDeleteService.getInstance().deleteBoByInitBatch(hisDelVersionApiParam));
        }
        return HrApiResponse.success(messages);
    }
}
