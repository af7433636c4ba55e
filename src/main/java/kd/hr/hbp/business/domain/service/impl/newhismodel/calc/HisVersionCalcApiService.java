/*
 * The dry run of a version save: how the stored versions of the row's business object would become if
 * the row were saved, without saving anything. The answer maps "add", "update" and "delete" to the
 * rows concerned. With validateContinuity the versions left afterwards must follow each other day by
 * day; a gap fails the call.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisVersionChangeService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisVersionCalcApiService {

    private static volatile HisVersionCalcApiService hisVersionCalcApiService = null;

    private HisVersionCalcApiService() {
    }

    /**
     * Lazily creates the single instance under a class lock, checking for null both before and
     * after taking the lock.
     */
    public static HisVersionCalcApiService getInstance() {
        if (hisVersionCalcApiService == null) {
            synchronized (HisVersionCalcApiService.class) {
                if (hisVersionCalcApiService == null) {
                    hisVersionCalcApiService = new HisVersionCalcApiService();
                }
            }
        }
        return hisVersionCalcApiService;
    }

    /**
     * 计算保存后各版本的变化，不保存
     */
    public HrApiResponse<HisVersionCalcApiResult> calcTipsVo(HisVersionCalcApiParam hisVersionCalcApiParam) {
        DynamicObject row = hisVersionCalcApiParam.getDynamicObject();
        // An open bsled is filled with the value from getDate2999 before planning, so the row is
        // planned as lasting to that end. This changes the caller's row object.
        if (row.getDate("bsled") == null) {
            row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(row.getDataEntityType().getName());
        HisVersionChangeService.HisVersionPlan plan;
        try {
            // Only a KDBizException from planning becomes a fail response carrying its message;
            // any other exception propagates.
            plan = HisVersionChangeService.getInstance().planVersion(helper, row);
        } catch (KDBizException e) {
            return HrApiResponse.fail(e.getMessage());
        }
        // Copies of the plan's lists let the row be prepended without changing the plan, which
        // isContinuous still reads.
        List<DynamicObject> added = new ArrayList<>(plan.getAdded());
        List<DynamicObject> updated = new ArrayList<>(plan.getUpdated());
        (helper.isExists(new QFilter("id", "=", row.getLong("id"))) ? updated : added).add(0, row);
        Map<String, List<DynamicObject>> calcData = new LinkedHashMap<>(4);
        calcData.put("add", added);
        calcData.put("update", updated);
        calcData.put("delete", plan.getDeleted());
        // Continuity is checked only when requested. A gap discards the calc data already built
        // and returns only the failure message.
        if (hisVersionCalcApiParam.isValidateContinuity() && !isContinuous(helper, row, plan)) {
            return HrApiResponse.fail(ResManager.loadKDString("保存后版本的生失效日期不连续。",
                "HisVersionCalcApiService_1", "hrmp-hbp-business", new Object[0]));
        }
        HisVersionCalcApiResult result = new HisVersionCalcApiResult();
        result.setHisVersionCalcData(calcData);
        return HrApiResponse.success(result);
    }

    /**
     * 保存后的版本是否逐日相接
     */
    private boolean isContinuous(HRBaseServiceHelper helper, DynamicObject row, HisVersionChangeService.HisVersionPlan plan) {
        Map<Long, DynamicObject> after = new HashMap<>(16);
        // Starts from the stored versions of the row's boid whose status is in effect, to be in
        // effect or invalided; versions with any other status take no part in the check.
        for (DynamicObject stored : helper.query("id,bsed,bsled", new QFilter[] {new QFilter("boid", "=", row.getLong("boid")),
            new QFilter("iscurrentversion", "=", false), new QFilter("datastatus", "in", Arrays.asList(
                EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus()))})) {
            after.put(stored.getLong("id"), stored);
        }
        // Deletions and updates are applied to the stored set first. Then the row's own stored
        // copy is removed, so that the row itself takes its place.
        plan.getDeleted().forEach(version -> after.remove(version.getLong("id")));
        plan.getUpdated().forEach(version -> after.put(version.getLong("id"), version));
        after.remove(row.getLong("id"));
        List<DynamicObject> versions = new ArrayList<>(after.values());
        versions.add(row);
        versions.addAll(plan.getAdded());
        // Sorting by start date makes list neighbours the versions that must meet.
        versions.sort(Comparator.comparing(version -> version.getDate("bsed")));
        for (int i = 1; i < versions.size(); i++) {
            // Each version must start exactly one day after the previous one ends: if one ends on
            // day d, the next must start on day d + 1, so an overlap or a gap returns false. With
            // fewer than two versions the loop does not run and the result is true.
            if (!HRDateTimeUtils.addDay(versions.get(i - 1).getDate("bsled"), 1L).equals(versions.get(i).getDate("bsed"))) {
                return false;
            }
        }
        return true;
    }
}
