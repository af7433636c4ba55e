/*
 * Discards history-model business objects: every version and the current row of the given boids
 * get the status DISCARDED (rows already deleted or discarded are left alone), and the change is
 * tagged with the given event (a new one when none is given) through the event trail, which keeps
 * each row's status from before. A batch discards several entities' boids in one transaction.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.discard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransBusinessBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransVersionBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisModelEventService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisDiscardService {

    private static final Log LOGGER = LogFactory.getLog(HisDiscardService.class);

    /**
     * Resource project name passed to every loadKDString call in this class.
     */
    private static final String PROJECT = "hrmp-hbp-business";

    private static volatile HisDiscardService hisDiscardService = null;

    private HisDiscardService() {
    }

    /**
     * Lazily creates the single instance, checking for null both before and after taking the class
     * lock.
     */
    public static HisDiscardService getInstance() {
        if (hisDiscardService == null) {
            synchronized (HisDiscardService.class) {
                if (hisDiscardService == null) {
                    hisDiscardService = new HisDiscardService();
                }
            }
        }
        return hisDiscardService;
    }

    /**
     * 批量作废：所有实体在同一事务中作废
     */
    public void batchDiscardBoData(HisBatchDiscardApiBo hisBatchDiscardApiBo) {
        // A null batch, a null list or an empty list is refused before any transaction starts.
        if (hisBatchDiscardApiBo == null || hisBatchDiscardApiBo.getListHisDiscardApiBo() == null
            || hisBatchDiscardApiBo.getListHisDiscardApiBo().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("作废参数为空", "HisDiscardService_1", PROJECT, new Object[0]));
        }
        // All entities share one transaction. If any one fails, rollback is marked and the
        // exception rethrown, so no entity of the batch stays discarded.
        try (TXHandle txHandle = TX.required()) {
            try {
                hisBatchDiscardApiBo.getListHisDiscardApiBo().forEach(this::discard);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 作废历史模型数据
     */
    public void discardBoData(HisDiscardApiBo hisDiscardApiBo) {
        // A single entity gets the same rollback-and-rethrow handling as the batch.
        try (TXHandle txHandle = TX.required()) {
            try {
                discard(hisDiscardApiBo);
            } catch (RuntimeException e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    private void discard(HisDiscardApiBo hisDiscardApiBo) {
        // Checks run in order (parameter, then entity number, then boid set), and each failure
        // throws before anything is loaded.
        if (hisDiscardApiBo == null) {
            throw new KDBizException(ResManager.loadKDString("作废参数为空", "HisDiscardService_1", PROJECT, new Object[0]));
        }
        String entityNumber = hisDiscardApiBo.getEntityNumber();
        if (HRStringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码为空", "HisDiscardService_2", PROJECT, new Object[0]));
        }
        if (hisDiscardApiBo.getBoIdSet() == null || hisDiscardApiBo.getBoIdSet().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("boid数据为空", "HisDiscardService_3", PROJECT, new Object[0]));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // There is no iscurrentversion filter, so current rows and history versions of each boid
        // are discarded alike. Rows already deleted or discarded are skipped and get no event
        // entry.
        QFilter[] filters = {new QFilter("boid", "in", hisDiscardApiBo.getBoIdSet()), new QFilter("datastatus", "not in",
            Arrays.asList(EnumHisDataVersionStatus.DELETED.getStatus(), EnumHisDataVersionStatus.DISCARDED.getStatus()))};
        DynamicObject[] rows = helper.loadDynamicObjectArray(filters);
        // When nothing matches, the call ends after a log line, with no save and no event.
        if (rows.length == 0) {
            LOGGER.info("discardBoData nothing to discard: {}", hisDiscardApiBo);
            return;
        }
        Map<Long, DynamicObject> preRows = new HashMap<>(rows.length);
        // A second load with the same filter serves as the before-image, kept apart from the rows
        // whose status is changed below.
        for (DynamicObject preRow : helper.loadDynamicObjectArray(filters)) {
            preRows.put(preRow.getLong("id"), preRow);
        }
        Map<Long, HisTransBusinessBo> businessBos = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            row.set("datastatus", EnumHisDataVersionStatus.DISCARDED.getStatus());
            DynamicObjectCommonService.getInstance().setSimpleModifyInfo(row);
            // Builds one business entry per boid, in the order the rows come back, each listing
            // its discarded rows with their before-images.
            HisTransBusinessBo businessBo = businessBos.computeIfAbsent(row.getLong("boid"), boId -> {
                HisTransBusinessBo bo = new HisTransBusinessBo();
                bo.setBoId(boId);
                bo.setEntityNumber(entityNumber);
                bo.setListHisTransVersionBo(new ArrayList<>(8));
                return bo;
            });
            HisTransVersionBo versionBo = new HisTransVersionBo();
            versionBo.setVersionId(row.getLong("id"));
            versionBo.setPreVersion(preRows.get(row.getLong("id")));
            businessBo.getListHisTransVersionBo().add(versionBo);
        }
        // The rows are saved before the event is written.
        helper.save(rows);
        HisTransBo hisTransBo = new HisTransBo();
        hisTransBo.setEventId(hisDiscardApiBo.getEventId());
        // The batch type is single when exactly one boid is touched, and atom for two or more.
        hisTransBo.setTransBatchType(businessBos.size() == 1 ? EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue()
            : EventOperateEnums.EVENT_PATCH_TYPE_ATOM.getValue());
        hisTransBo.setListHisTransBusinessBo(new ArrayList<>(businessBos.values()));
        HisModelEventService.getInstance().saveEvent(hisTransBo);
        // The event id is read back from hisTransBo after saveEvent has run.
        LOGGER.info("discardBoData entityNumber: {}, rows: {}, eventId: {}", entityNumber, rows.length, hisTransBo.getEventId());
    }
}
