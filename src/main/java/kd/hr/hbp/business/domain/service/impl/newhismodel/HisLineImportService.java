/*
 * Imports rows of a line-time history entity. Rows sharing a boid are the versions of one business
 * object; a row without boid is a business object of its own. Within each business object the dates
 * are chained (each version ends the day before the next one starts, the last one stays open), and
 * the rows are then written as a version change (HisVersionChangeService), which numbers them, sets
 * their statuses, builds the current row and records the event, and fits them over versions already
 * stored. All in one transaction. The answer carries the import type and the pks of the imported
 * business objects' current rows.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisLineImportService {

    private static volatile HisLineImportService hisLineImportService = null;

    private HisLineImportService() {
    }

    public static HisLineImportService getInstance() {
        if (hisLineImportService == null) {
            synchronized (HisLineImportService.class) {
                if (hisLineImportService == null) {
                    hisLineImportService = new HisLineImportService();
                }
            }
        }
        return hisLineImportService;
    }

    /**
     * 时序历史数据导入：校验失败时不保存任何数据，返回失败信息
     */
    public HisResponse<ImportRespData> hisLineImportData(HisImportBo hisImportBo) {
        return HisVersionChangeService.callInTx(failures -> {
            DynamicObject[] rows = getImportRows(hisImportBo);
            chainEffDate(rows);
            HisVersionParamBo hisVersionParamBo = new HisVersionParamBo();
            hisVersionParamBo.setEntityNumber(rows[0].getDataEntityType().getName());
            hisVersionParamBo.setHisDyns(rows);
            VersionChangeRespData changed = HisVersionChangeService.getInstance().changeVersion(hisVersionParamBo, failures);
            return buildImportRespData(hisImportBo.getImportType(), changed, rows);
        });
    }

    /**
     * 导入的数据行，为空时报错
     */
    static DynamicObject[] getImportRows(HisImportBo hisImportBo) {
        DynamicObject[] rows = hisImportBo.getDataEntities();
        if (rows == null || rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("导入数据不允许为空。",
                "HisLineImportService_1", "hrmp-hbp-business", new Object[0]));
        }
        return rows;
    }

    /**
     * 导入结果：导入类型、变动后的数据，以及各业务对象当前版本的主键（即boid，按导入顺序）
     */
    static ImportRespData buildImportRespData(String importType, VersionChangeRespData changed, DynamicObject[] rows) {
        Set<Long> boIds = new LinkedHashSet<>(rows.length);
        for (DynamicObject row : rows) {
            boIds.add(row.getLong("boid"));
        }
        ImportRespData data = new ImportRespData();
        data.setImportType(importType);
        data.setPkIds(new ArrayList<>(boIds));
        data.setEventId(changed.getEventId());
        data.setEntityNumber(changed.getEntityNumber());
        data.setNewDynamicObjects(changed.getNewDynamicObjects());
        return data;
    }

    /**
     * 同一业务对象的版本按生效日期排序，失效日期为下一版本生效日期的前一天，最后一个版本长期有效
     */
    private static void chainEffDate(DynamicObject[] rows) {
        Map<Object, List<DynamicObject>> groups = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            Date bsed = row.getDate("bsed");
            if (bsed == null) {
                throw new KDBizException(ResManager.loadKDString("业务数据生效时间不允许为空。",
                    "HisLineImportService_2", "hrmp-hbp-business", new Object[0]));
            }
            row.set("bsed", HRDateTimeUtils.splitYYYY_MM_DD(bsed));
            Object key = row.getLong("boid") != 0L ? row.getLong("boid") : new Object();
            groups.computeIfAbsent(key, one -> new ArrayList<>(4)).add(row);
        }
        for (List<DynamicObject> versions : groups.values()) {
            versions.sort(Comparator.comparing(row -> row.getDate("bsed")));
            Date endDate = HisEffDateCommonService.getInstance().getDate2999(null);
            for (int i = versions.size() - 1; i >= 0; i--) {
                versions.get(i).set("bsled", endDate);
                endDate = HRDateTimeUtils.addDays(-1, versions.get(i).getDate("bsed"));
            }
        }
    }
}
