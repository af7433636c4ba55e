/*
 * Static queries on a history-model entity shared by the version services: whether a business
 * object's current row exists, the ranges of its stored versions, the version numbers used per
 * boid and the stored start dates by id. Each method runs through an HRBaseServiceHelper bound to
 * the entity, and every DataSet it opens is closed in a finally block.
 */
package kd.hr.hbp.business.domain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.EffStartEndDateBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

public class HisCommonEntityRepository {

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private HisCommonEntityRepository() {
    }

    /**
     * 判断boid的当前版本数据是否存在
     */
    public static boolean exitsOldCurrentData(HRBaseServiceHelper serviceHelper, Long boId) {
        // The current row of a boid is the one flagged iscurrentversion '1', while history
        // versions carry '0'; the result is true as soon as any row matches both filters.
        QFilter[] qFilters = {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", '1')};
        return serviceHelper.isExists(qFilters);
    }

    /**
     * 查询boid已有的历史版本（不含暂存、已删除、已废弃）的生失效日期，按生效日期排序，key为版本号
     */
    public static Map<String, EffStartEndDateBo> queryOldEffVersionEffDateByBoId(HRBaseServiceHelper serviceHelper, Long boId) {
        // LinkedHashMap keeps the "bsed asc" order of the query, so iterating the map visits
        // versions from the earliest start; if two rows share a hisversion, the later row's dates
        // replace the earlier entry but keep its position.
        Map<String, EffStartEndDateBo> mapVersionEffDate = new LinkedHashMap<>(16);
        DataSet dataSet = null;
        try {
            // The algoKey suffix gives each caller's query its own name.
            dataSet = queryOldEffVersion(serviceHelper, boId, ".queryOldEffVersionEffDateByBoId");
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                mapVersionEffDate.put(row.getString("hisversion"), buildEffStartEndDateBo(row));
            }
        } finally {
            // The DataSet stays null when the query itself throws, so close is only called on one
            // that was opened.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapVersionEffDate;
    }

    /**
     * 查询boid已有的历史版本（不含暂存、已删除、已废弃）的生失效日期，按生效日期排序
     */
    public static List<EffStartEndDateBo> queryOldEffVersionEffDateByBoIdNew(HRBaseServiceHelper serviceHelper, Long boId) {
        List<EffStartEndDateBo> effStartEndDateBoList = new ArrayList<>(16);
        DataSet dataSet = null;
        try {
            dataSet = queryOldEffVersion(serviceHelper, boId, ".queryOldEffVersionEffDateByBoIdNew");
            while (dataSet.hasNext()) {
                // Rows are added in query order, so the list is ascending by bsed and may hold
                // several entries with the same start date.
                effStartEndDateBoList.add(buildEffStartEndDateBo(dataSet.next()));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return effStartEndDateBoList;
    }

    /**
     * 查询每个boid下历史版本已使用的版本号
     */
    public static Map<Long, List<String>> getVersionNumber(HRBaseServiceHelper serviceHelper, Set<Long> boIds) {
        Map<Long, List<String>> mapVersionNumber = new HashMap<>(16);
        // A null or empty set returns an empty map without running a query.
        if (boIds == null || boIds.isEmpty()) {
            return mapVersionNumber;
        }
        // Unlike queryOldEffVersion there is no status filter, so numbers of temporary, deleted
        // and discarded versions are returned too.
        QFilter[] qFilters = {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", '0')};
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".getVersionNumber",
                    "boid,hisversion", qFilters);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // For rows (1,"V1"), (2,"V1"), (1,"V2") the result is {1=[V1,V2], 2=[V1]}; the
                // order inside a list follows the DataSet, which has no sort clause here.
                mapVersionNumber.computeIfAbsent(row.getLong("boid"), key -> new ArrayList<>(16))
                        .add(row.getString("hisversion"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapVersionNumber;
    }

    /**
     * 按id查询已保存的生效日期
     */
    public static Map<Long, Date> getEffStartDateByIds(HRBaseServiceHelper serviceHelper, Set<Long> ids) {
        Map<Long, Date> mapEffStartDate = new HashMap<>(16);
        if (ids == null || ids.isEmpty()) {
            return mapEffStartDate;
        }
        DataSet dataSet = null;
        try {
            dataSet = serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + ".getEffStartDateByIds",
                    "id,bsed", new QFilter[]{new QFilter("id", "in", ids)});
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Ids with no stored row are absent from the map, so get returns null for them.
                mapEffStartDate.put(row.getLong("id"), row.getDate("bsed"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return mapEffStartDate;
    }

    /**
     * History rows whose status is temporary, deleted or discarded are left out and every other
     * status is kept, sorted by start date ascending.
     */
    private static DataSet queryOldEffVersion(HRBaseServiceHelper serviceHelper, Long boId, String algoKey) {
        QFilter[] qFilters = {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", '0'),
                new QFilter("datastatus", "not in", Arrays.asList(EnumHisDataVersionStatus.TEMP.getStatus(),
                        EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.DISCARDED.getStatus()))};
        return serviceHelper.queryDataSet(HisCommonEntityRepository.class.getName() + algoKey,
                "id,hisversion,bsed,bsled", qFilters, "bsed asc");
    }

    /**
     * Only id and the two dates are copied; the version number is not set on the Bo, so in
     * queryOldEffVersionEffDateByBoId the map key is its only record.
     */
    private static EffStartEndDateBo buildEffStartEndDateBo(Row row) {
        EffStartEndDateBo effStartEndDateBo = new EffStartEndDateBo();
        effStartEndDateBo.setId(row.getLong("id"));
        effStartEndDateBo.setEffectStartDate(row.getDate("bsed"));
        effStartEndDateBo.setEffectEndDate(row.getDate("bsled"));
        return effStartEndDateBo;
    }
}
