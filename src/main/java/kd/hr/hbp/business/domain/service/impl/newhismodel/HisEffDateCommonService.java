/*
 * Date rules shared by the history-model services: the status a version has today given its
 * effective range, the fixed open end date (2999-12-31), and the overlap check of temporary
 * versions. Ranges are closed on both ends and an open end counts as 2999-12-31.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisValidateRespBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 新旧动态实体统一处理 - 生失效日期公共服务
 */
public class HisEffDateCommonService {

    private static final Log LOGGER = LogFactory.getLog(HisEffDateCommonService.class);

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HisEffDateCommonService hisEffDateCommonService = null;

    public static HisEffDateCommonService getInstance() {
        if (hisEffDateCommonService == null) {
            synchronized (HisEffDateCommonService.class) {
                if (hisEffDateCommonService == null) {
                    hisEffDateCommonService = new HisEffDateCommonService();
                }
            }
        }
        return hisEffDateCommonService;
    }

    /**
     * 计算数据状态：生效日期晚于当前时间为待生效，失效日期早于今天为已失效，否则为生效中；失效日期为空表示长期有效
     */
    public String calcDataStatus(Date effStartDate, Date effEndDate) {
        // The start is compared with the current date and time, but the end only with today's
        // date: a start later today is still to be effective, while an end equal to today stays
        // effecting because it is not before today. A null start or end skips its own check.
        if (effStartDate != null && effStartDate.getTime() > HRDateTimeUtils.getNowDateTime().getTime()) {
            return EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
        }
        if (effEndDate != null && effEndDate.getTime() < HRDateTimeUtils.getSysTimeZoneToday().getTime()) {
            return EnumHisDataVersionStatus.INVALIDED.getStatus();
        }
        return EnumHisDataVersionStatus.EFFECTING.getStatus();
    }

    /**
     * 长期有效的失效日期 2999-12-31 00:00:00，时区为空时取默认时区
     */
    public Date getDate2999(TimeZone timeZone) {
        // A null zone falls back to the JVM default zone.
        Calendar calendar = timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
        // clear resets every field, including time of day and milliseconds, so the result is
        // exactly midnight instead of carrying the current time.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 校验暂存版本的生失效日期区间是否重叠：同一boid下传入的区间两两比较，需要时再与库中其他暂存版本比较
     *
     * @param serviceHelper         实体的服务
     * @param mapBoIdGroupData      boid与传入数据的生失效日期
     * @param validateDbTempVersion 是否与库中的暂存版本比较
     * @param excludeIdList         不参与比较的库中数据id（即本次传入的数据）
     * @return 每处重叠一条结果，rowPair为两行下标：传入数据为其在该boid列表中的下标，库中数据为负数
     */
    public List<HisValidateRespBo> validateTempVersionDateSection(HRBaseServiceHelper serviceHelper,
            Map<Long, List<EffStartEndDateBo>> mapBoIdGroupData, boolean validateDbTempVersion, List<Long> excludeIdList) {
        List<HisValidateRespBo> respBoList = new ArrayList<>(8);
        // Null or empty input returns an empty list without any query.
        if (mapBoIdGroupData == null || mapBoIdGroupData.isEmpty()) {
            return respBoList;
        }
        // Open end dates are treated as 2999-12-31 in the default zone, both for the overlap test
        // and in the message.
        Date date2999 = getDate2999(null);
        for (Map.Entry<Long, List<EffStartEndDateBo>> entry : mapBoIdGroupData.entrySet()) {
            List<EffStartEndDateBo> newDateList = entry.getValue();
            // The database temp versions are loaded per boid only when asked; excludeIdList keeps
            // stored copies of the incoming rows from being compared with themselves.
            List<EffStartEndDateBo> dbDateList = validateDbTempVersion
                    ? queryTempVersionDate(serviceHelper, entry.getKey(), excludeIdList) : new ArrayList<>(0);
            // 传入数据下标 0..n-1，库中数据下标 -1..-m
            List<Pair<Integer, EffStartEndDateBo>> allDateList = new ArrayList<>(newDateList.size() + dbDateList.size());
            for (int i = 0; i < newDateList.size(); i++) {
                allDateList.add(Pair.of(i, newDateList.get(i)));
            }
            for (int i = 0; i < dbDateList.size(); i++) {
                // With two incoming rows and one stored version the keys are 0, 1 and -1, so a
                // pair (1, -1) means the second incoming row overlaps the stored version.
                allDateList.add(Pair.of(-(i + 1), dbDateList.get(i)));
            }
            // Every unordered pair is checked once, so stored versions are also compared with each
            // other and can give a pair with two negative keys; the work grows with the square of
            // the row count.
            for (int i = 0; i < allDateList.size(); i++) {
                for (int j = i + 1; j < allDateList.size(); j++) {
                    EffStartEndDateBo first = allDateList.get(i).getValue();
                    EffStartEndDateBo second = allDateList.get(j).getValue();
                    if (!isOverlap(first, second, date2999)) {
                        continue;
                    }
                    HisValidateRespBo respBo = new HisValidateRespBo();
                    respBo.setError(true);
                    respBo.setMsg(String.format(Locale.ROOT, ResManager.loadKDString(
                            "暂存版本的生/失效日期%1$s与%2$s重叠，请修改。",
                            "HisEffDateCommonService_1", "hrmp-hbp-business", new Object[0]),
                            buildDateDesc(first, date2999), buildDateDesc(second, date2999)));
                    // The Bo of the first entry is attached, which is an incoming row whenever the
                    // pair holds one, because incoming rows come first in the list.
                    respBo.setEffStartEndDateBo(first);
                    respBo.setRowPair(Pair.of(allDateList.get(i).getKey(), allDateList.get(j).getKey()));
                    respBoList.add(respBo);
                }
            }
        }
        LOGGER.info("validateTempVersionDateSection overlap count: {}", respBoList.size());
        return respBoList;
    }

    private List<EffStartEndDateBo> queryTempVersionDate(HRBaseServiceHelper serviceHelper, Long boId, List<Long> excludeIdList) {
        QFilter[] qFilters = {new QFilter("boid", "=", boId),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus()),
                excludeIdList == null ? null : new QFilter("id", "not in", excludeIdList)};
        DynamicObject[] dynamicObjects = serviceHelper.query("id,bsed,bsled", qFilters);
        List<EffStartEndDateBo> dateList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
            effStartEndDateBo.setId(dynamicObject.getLong("id"));
            effStartEndDateBo.setEffectStartDate(dynamicObject.getDate("bsed"));
            effStartEndDateBo.setEffectEndDate(dynamicObject.getDate("bsled"));
            dateList.add(effStartEndDateBo);
        }
        return dateList;
    }

    /**
     * A row with no start date never overlaps anything. Ranges are closed: [1..10] and [10..20]
     * overlap because 10 <= 10, while [1..9] and [10..20] do not.
     */
    private boolean isOverlap(EffStartEndDateBo first, EffStartEndDateBo second, Date date2999) {
        if (first.getEffectStartDate() == null || second.getEffectStartDate() == null) {
            return false;
        }
        long firstEnd = first.getEffectEndDate() == null ? date2999.getTime() : first.getEffectEndDate().getTime();
        long secondEnd = second.getEffectEndDate() == null ? date2999.getTime() : second.getEffectEndDate().getTime();
        return first.getEffectStartDate().getTime() <= secondEnd && second.getEffectStartDate().getTime() <= firstEnd;
    }

    private String buildDateDesc(EffStartEndDateBo effStartEndDateBo, Date date2999) {
        // An open end is shown as the 2999 date so the message always has two dates.
        Date endDate = effStartEndDateBo.getEffectEndDate() == null ? date2999 : effStartEndDateBo.getEffectEndDate();
        return HRDateTimeUtils.formatDate(effStartEndDateBo.getEffectStartDate()) + "~" + HRDateTimeUtils.formatDate(endDate);
    }
}
