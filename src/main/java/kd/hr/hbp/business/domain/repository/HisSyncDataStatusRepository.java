/*
 * Finds history-version records whose scheduled effective time has passed while they are still
 * waiting to take effect, and supplies the queries and joins used to check their status. One
 * lazily created shared instance runs every query through a caller-supplied HRBaseServiceHelper,
 * so the entity being read depends on that helper. getQFilter builds the due-record condition that
 * feeds getDataSet. getJoinEntityStatus then matches such a DataSet against another one and groups
 * the resulting status rows by boid. getEntityMata separately looks up the metadata records that
 * inherit from a given parent.
 */
package kd.hr.hbp.business.domain.repository;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HisSyncDataStatusRepository {


    /**
     * Marked volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile HisSyncDataStatusRepository hisSyncDataStatusRepository = null;

    private static final Log LOGGER = LogFactory.getLog(HisSyncDataStatusRepository.class);

    private HisSyncDataStatusRepository() {
    }

    /**
     * The outer null check skips locking once the instance exists; the inner check stops two
     * threads that both passed the first check from each creating one.
     */
    public static HisSyncDataStatusRepository getInstance() {
        if (hisSyncDataStatusRepository == null) {
            synchronized (HisSyncDataStatusRepository.class) {
                if (hisSyncDataStatusRepository == null) {
                    hisSyncDataStatusRepository = new HisSyncDataStatusRepository();
                }
            }
        }

        return hisSyncDataStatusRepository;
    }



    /**
     * 获取需要同步历史版本的boid
     */
    @ExcludeFromJacocoGeneratedReport
    public List<Long> getNeedSyncVersion(HRBaseServiceHelper serviceHelper) {
        QFilter qf = getQFilter();
        // A set is used so a boid that has several due version rows is returned only once; the
        // list built from it has no defined order.
        Set<Long> setNeedSyncBoId = new HashSet<Long>(16);
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = getDataSet(serviceHelper, qf, "boid")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                setNeedSyncBoId.add(row.getLong("boid"));
            }
        }
        if (setNeedSyncBoId.size() == 0) {
            return new ArrayList<>();
        }
        return new ArrayList<>(setNeedSyncBoId);
    }

    @ExcludeFromJacocoGeneratedReport
    public DataSet getNeedSyncVersionDataSet(HRBaseServiceHelper serviceHelper) {
        QFilter qf = getQFilter();
        return getDataSet(serviceHelper, qf, "boid");
    }

    /**
     * 组合两表，获取需要判断状态是否已经变更的行的数据
     */
    public Map<Long, List<Map<String, Object>>> getJoinEntityStatus(DataSet dataSet,
                                                                    DataSet joinDataSet,
                                                                    Map<String, Set<String>> conditionMap,
                                                                    boolean isVersion) {
        Map<Long, List<Map<String, Object>>> joinEntityStatus = new HashMap<>(16);

        JoinDataSet join = dataSet.join(joinDataSet);
        // Each key is a field of the left DataSet and each string in its set is a right-side field
        // it must equal; one key can therefore add several join conditions.
        conditionMap.forEach((key, value) -> {
            for (String rightProp : value) {
                join.on(key, rightProp);
            }
        });
        if (isVersion) {
            join.select(new String[] {"id", "boid", "datastatus", "hisversion"});
        } else {
            join.select(new String[] {"id", "boid", "datastatus"});
        }
        try (DataSet finish = join.finish()) {
            while (finish.hasNext()) {
                Row row = finish.next();
                Map<String, Object> statusMap = Maps.newHashMapWithExpectedSize(16);
                statusMap.put("datastatus", row.getString("datastatus"));
                if (isVersion) {
                    statusMap.put("hisversion", row.getString("hisversion"));
                }
                statusMap.put("id", row.getLong("id"));
                Long boId = row.getLong("boid");
                List<Map<String, Object>> rowList =
                    joinEntityStatus.getOrDefault(boId, Lists.newArrayListWithExpectedSize(10));
                rowList.add(statusMap);
                joinEntityStatus.put(boId, rowList);
            }
        }
        return joinEntityStatus;
    }

    @ExcludeFromJacocoGeneratedReport
    public DynamicObject[] getEntityMata(HRBaseServiceHelper metaHelper, List<String> appIds, QFilter parentFilter) {
        // parentFilter must match a record, because its id and inheritpath are read straight away.
        DynamicObject parentMeta = metaHelper.queryOne("id,inheritpath", new QFilter[] {parentFilter});
        String parentId = parentMeta.getString("id");
        String inheritPath = parentMeta.getString("inheritpath");
        // Matches records whose inheritpath starts with the parent's path plus the parent's id;
        // for example inheritpath "a,b" and id "c" give the pattern "a,b,c%".
        QFilter sonFilter = new QFilter("inheritpath", "like", inheritPath + "," + parentId + "%");
        sonFilter.and(new QFilter("bizappid", "in", appIds));
        sonFilter.and(new QFilter("type", "!=", "2"));
        return metaHelper.query(new QFilter[] {sonFilter});
    }

    @ExcludeFromJacocoGeneratedReport
    private QFilter getQFilter() {
        Date now = HRDateTimeUtils.getNowDateTime();
        QFilter qf = new QFilter("iscurrentversion", "=", "0");
        // Due means not the current version, still TO_BE_EFFECT, and with either bsed or
        // changebsed earlier than now; both branches test the same status.
        QFilter beEffect =
            new QFilter("bsed", "<", now).and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()));
        QFilter planBeEffect = new QFilter("changebsed", "<", now)
            .and(new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()));
        qf.and(beEffect.or(planBeEffect));
        return qf;
    }

    public DataSet getDataSet(HRBaseServiceHelper serviceHelper, QFilter qf, String selectFields) {
        // A null filter becomes an empty array, so the query then reads every row of the entity.
        QFilter[] qFilters = qf == null ? new QFilter[0] : new QFilter[] {qf};
        return serviceHelper
            .queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion", selectFields, qFilters, null);
    }

    public DataSet getJoinDataSet(HRBaseServiceHelper serviceHelper, String selectFields) {
        // No filter is passed, so this reads the whole entity named by the helper.
        DataSet dataSet = serviceHelper
            .queryDataSet(HisSyncDataStatusRepository.class.getName() + ".getNeedSyncVersion2", selectFields, null, null);
        LOGGER.info("getJoinDataSet:entityNumber：{}", serviceHelper.getEntityName());
        return dataSet;
    }

}
