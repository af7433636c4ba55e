/*
 * Disables or enables business objects from a date on: for each boid the version in effect on that
 * date is copied into a new version starting on the date, with enable "0" (disabled) or "1", and saved
 * through the line-time version change, which ends or removes the versions it overlaps.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

public class HisDisabledService {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HisDisabledService hisDisabledService = null;

    private HisDisabledService() {
    }

    public static HisDisabledService getInstance() {
        if (hisDisabledService == null) {
            synchronized (HisDisabledService.class) {
                if (hisDisabledService == null) {
                    hisDisabledService = new HisDisabledService();
                }
            }
        }
        return hisDisabledService;
    }

    /**
     * 启用/停用历史对象
     */
    public void disableOrEnableBo(HisEnableParamBo hisEnableParamBo) {
        HisBaseBo hisBaseBo = hisEnableParamBo.getHisBaseBo();
        String entityNumber = hisBaseBo.getEntityNumber();
        // The date is cut to the start of its day and defaults to today, so a time of day given by
        // the caller still matches a version that starts on that day.
        Date effectDate = HRDateTimeUtils.truncateDate(hisEnableParamBo.getEffectDate() == null ? new Date() : hisEnableParamBo.getEffectDate());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<DynamicObject> rows = new ArrayList<>(hisBaseBo.getBoIdList().size());
        for (Long boId : hisBaseBo.getBoIdList()) {
            // Only history rows count, in effecting, to-be-effective or invalided status, and
            // their closed range must contain the date: a version whose bsed or bsled falls
            // exactly on the day qualifies.
            DynamicObject version = helper.loadDynamicObject(new QFilter("boid", "=", boId)
                .and(new QFilter("iscurrentversion", "=", false))
                .and(new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                    EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())))
                .and(new QFilter("bsed", "<=", effectDate)).and(new QFilter("bsled", ">=", effectDate)));
            // A missing version stops the call before anything is saved, with the boid in the
            // message.
            if (version == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("业务对象%s在该日期没有版本。",
                    "HisDisabledService_1", "hrmp-hbp-business", new Object[0]), boId));
            }
            // The new row is a copy of the matched version, so it keeps all of its business data
            // and changes only the version fields set below.
            DynamicObject row = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(version, row);
            // The version number is cleared and the end left open, so the version change assigns a
            // number and fits the new row against the versions it overlaps.
            row.set("hisversion", "");
            row.set("bsed", effectDate);
            row.set("bsled", null);
            row.set("enable", hisEnableParamBo.isDisabled() ? "0" : "1");
            rows.add(row);
        }
        HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
        hisVersionParamBo.setEntityNumber(entityNumber);
        // All boids go through one version change call, so they succeed or fail together as one
        // response.
        hisVersionParamBo.setHisDyns(rows.toArray(new DynamicObject[0]));
        hisVersionParamBo.setEventId(hisEnableParamBo.getEventId());
        hisVersionParamBo.setAtomicTrans(hisEnableParamBo.isAtomicTrans());
        hisVersionParamBo.setMapHisAttachmentBos(hisEnableParamBo.getMapHisAttachmentBos());
        HisResponse<VersionChangeRespData> response = HisVersionChangeService.getInstance().hisVersionChange(hisVersionParamBo);
        // A failed response is turned into an exception carrying its message, so a normal return
        // means the change was saved.
        if (!response.isSuccess()) {
            throw new KDBizException(response.getErrorMessage());
        }
    }
}
