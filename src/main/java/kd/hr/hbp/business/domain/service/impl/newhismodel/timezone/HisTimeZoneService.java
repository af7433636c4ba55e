/*
 * Fills the plan effective date field, changebsed, from the effective start date bsed shifted by
 * the gap between the system and the user time zone. The gap comes from raw offsets, so it ignores
 * daylight saving, and the batch methods compute it once per batch. canNotUpdatePlanBsedSet finds
 * stored rows whose bsed did not change, and initPlanBsedByList skips those ids so their plan date
 * is not shifted a second time. Entity types without changebsed are left untouched.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.timezone;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;

import org.apache.commons.collections.MapUtils;
import org.apache.curator.shaded.com.google.common.collect.Sets;

/**
 * 基础历史化模型-时区相关处理的service
 */
public class HisTimeZoneService {

    /**
     * Lazily created shared instance, published through volatile double-checked locking in
     * getInstance.
     */
    private static volatile HisTimeZoneService service = null;

    public static HisTimeZoneService getInstance() {
        if (service == null) {
            synchronized (HisTimeZoneService.class) {
                if (service == null) {
                    service = new HisTimeZoneService();
                }
            }
        }
        return service;
    }


    /**
     * 根据时区数据来初始化计划生效日期
     */
    public void initPlanBsedByArray(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // The gap is read once, so every row in the array is shifted by the same amount.
        Long diffOffSet = getDiffOffSetOfUserAndSysTZ();
        for (DynamicObject dynamicObject : dynamicObjects) {
            initPlanBsed(dynamicObject, diffOffSet);
        }
    }

    /**
     * 根据时区数据来初始化计划生效日期
     */
    public void initPlanBsedByList(List<DynamicObject> dynamicObjectList, Set<Long> canNotUpdatePlanBsedIdSet) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }
        // Ids in this set keep their stored plan date.
        boolean setIsNotEmpty = !CollectionUtils.isEmpty(canNotUpdatePlanBsedIdSet);
        Long diffOffSet = getDiffOffSetOfUserAndSysTZ();
        // 升级保存那边初始化字段为版本来源，新增的数据不能更新计划生效日期
        boolean hasVersionSource = dynamicObjectList.get(0).getDynamicObjectType().getProperties().
                containsKey("versionsource");
        for (DynamicObject dynamicObject : dynamicObjectList) {
            Long id = dynamicObject.getLong("id");
            if (setIsNotEmpty && canNotUpdatePlanBsedIdSet.contains(id)) {
                continue;
            }
            // The versionsource check uses the first row's type; where that field exists, only
            // rows whose source is the change type get a new plan date and all others are skipped.
            if (hasVersionSource) {
                if (EnumHisVersionSource.CHANGE.getType().equals(dynamicObject.getString("versionsource"))) {
                    initPlanBsed(dynamicObject, diffOffSet);
                }
                continue;
            }
            initPlanBsed(dynamicObject, diffOffSet);
        }
    }

    /**
     * 哪些生效日期没有动过的数据不允许覆盖planBsed就是时间移动了1个时区
     */
    public Set<Long> canNotUpdatePlanBsedSet(HRBaseServiceHelper serviceHelper, DynamicObject[] dynamicObjects) {
        // Returns null, not an empty set, when there are no rows, no saved ids or no stored dates.
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return null;
        }
        // Only saved rows, with a non-zero id, can be compared with the database.
        Set<Long> idSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            if (id == null || id == 0) {
                continue;
            }
            idSet.add(id);
        }
        if (idSet == null || idSet.isEmpty()) {
            return null;
        }
        // One query loads the stored bsed of every saved id.
        Map<Long, Date> mapEffStartDate = HisCommonEntityRepository.getEffStartDateByIds(serviceHelper, idSet);
        if (MapUtils.isEmpty(mapEffStartDate)) {
            return null;
        }
        Set<Long> canNotUpdatePlanBsedIdSet = Sets.newHashSetWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Long id = dynamicObject.getLong("id");
            if (id == null || id == 0) {
                continue;
            }
            Date effStartDateFromDb = mapEffStartDate.get(id);
            if (effStartDateFromDb == null) {
                continue;
            }
            Date effStartDate = dynamicObject.getDate("bsed");
            // Dates compare by milliseconds; a row lands in the set only if its bsed equals the
            // stored value exactly, meaning its start date was not edited.
            if (effStartDate == null || effStartDate.getTime() != effStartDateFromDb.getTime()) {
                continue;
            }
            canNotUpdatePlanBsedIdSet.add(id);
        }
        return canNotUpdatePlanBsedIdSet;
    }


    /**
     * 【新增数据】设置计划生效日期,以及数据状态
     */
    public String firstInitPlanBsedAndStatus(DynamicObject dynamicObject) {
        // With no gap passed in, the zone gap is looked up for this row alone.
        initPlanBsed(dynamicObject);
        //计算当前版本的数据状态
        Date planBsed = dynamicObject.getDate("changebsed");
        //生效结束日期
        Date effEndDate = dynamicObject.getDate("bsled");
        // The status is computed from the plan date just written and bsled, not from bsed.
        String dataStatus = HisEffDateCommonService.getInstance().calcDataStatus(planBsed, effEndDate);
        dynamicObject.set("datastatus", dataStatus);
        return dataStatus;
    }


    private void initPlanBsed(DynamicObject dynamicObject, Long diffOffSet) {
        // 生效日期
        Date startDate = dynamicObject.getDate("bsed");
        // userDate is null only when bsed is null, in which case changebsed is set to null as
        // well.
        Date userDate = getNewDateByUserTimeZone(dynamicObject, diffOffSet);
        boolean hasPlanBsedField = dynamicObject.getDynamicObjectType()
                .getProperties().containsKey("changebsed");
        if (hasPlanBsedField) {
            // 兼容历史化
            if (userDate == null) {
                dynamicObject.set("changebsed", startDate);
            } else {
                dynamicObject.set("changebsed", userDate);
            }
        }
    }


    public void initPlanBsed(DynamicObject dynamicObject) {
        // Passing null makes getNewDateByUserTimeZone compute the zone gap itself.
        this.initPlanBsed(dynamicObject, null);
    }


    public void initToBeEffPlanBsed(DynamicObject dynamicObject) {
        Date userDate = getNewDateByUserTimeZone(dynamicObject);
        Date nowDate = new Date();
        String dataStatus = dynamicObject.getString("datastatus");
        boolean hasPlanBsedField = dynamicObject.getDynamicObjectType()
                .getProperties().containsKey("changebsed");
        // The plan date is moved only when the shifted start is still in the future and the row is
        // waiting to take effect; rows already in effect keep their plan date.
        if (hasPlanBsedField && userDate != null && userDate.getTime() > nowDate.getTime() &&
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus().equals(dataStatus)) {
            dynamicObject.set("changebsed", userDate);
        }
    }

    /**
     * 返回数据库保存的生效日期加上时区差
     *
     * @param dynamicObject
     * @return
     */
    private Date getNewDateByUserTimeZone(DynamicObject dynamicObject) {
        return getNewDateByUserTimeZone(dynamicObject, null);
    }

    /**
     * 返回数据库保存的生效日期加上时区差
     *
     * @param dynamicObject
     * @param diffOffSet
     * @return
     */
    private Date getNewDateByUserTimeZone(DynamicObject dynamicObject, Long diffOffSet) {
        Date startDate = dynamicObject.getDate("bsed");
        if (startDate == null) {
            return null;
        }
        // Null means no precomputed gap was given, so the current one is computed here.
        if (diffOffSet == null) {
            diffOffSet = getDiffOffSetOfUserAndSysTZ();
        }
        // With a system zone of UTC+8 and a user zone of UTC the gap is 28,800,000 ms, so a bsed
        // at midnight becomes 08:00 on the same day.
        return new Date(startDate.getTime() + diffOffSet);
    }


    private long getDiffOffSetOfUserAndSysTZ() {
        TimeZone userTimeZone = KDDateUtils.getUserTimeZone();
        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();
        // If either zone is unknown the gap is 0, so changebsed ends up equal to bsed.
        if (userTimeZone == null || sysTimeZone == null) {
            return 0;
        }
        // Raw offsets exclude daylight saving; the result is positive when the system zone is
        // ahead of the user's.
        return sysTimeZone.getRawOffset() - userTimeZone.getRawOffset();
    }


}
