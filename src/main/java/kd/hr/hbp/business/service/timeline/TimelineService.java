/*
 * Reads a form's timeline settings from its runtime form metadata and loads timeline records for a
 * form. Records are loaded either by logic-key value sets or by a caller-supplied QFilter. It also
 * writes change logs through TimelineLogHandler. One shared instance is reached through
 * getInstance, and the class holds no state besides the logger, so calls need no fixed order.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.timeline.control.TimeLineConfigAp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityModifyInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description TimeLineMeta查询接口
 */
public class TimelineService implements ITimelineService {

    private static final Log LOG = LogFactory.getLog(TimelineService.class);

    private TimelineService() {

    }

    // 静态内部类，单例获取实例
    private static class SingletonInstance {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation creates exactly one instance without explicit locking.
         */
        private static final TimelineService singleton = new TimelineService();
    }

    public static TimelineService getInstance() {
        return SingletonInstance.singleton;
    }

    /**
     * 通过实体编码获取时间轴参数
     */
    @Override
    public TimelineEntityConf getEntityConfig(String formNumber) {
        // A blank form number, a missing form or a form without a timeline config control all give
        // null rather than an exception, so callers must check for null.
        if (HRStringUtils.isBlank(formNumber)) {
            return null;
        }
        // The form number is first turned into a metadata id, and the runtime form metadata is
        // then read by that id.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(formNumber, MetaCategory.Form), MetaCategory.Form);
        if (null == formMetadata) {
            return null;
        }
        List<ControlAp<?>> items = formMetadata.getItems();
        for (ControlAp<?> item : items) {
            // Only the first TimeLineConfigAp item is used. If its constraint mode or logic key is
            // missing, null is returned at once and later items are never checked.
            if (item instanceof TimeLineConfigAp) {
                /** 时间轴构造参数 **/
                if (((TimeLineConfigAp) item).getTimeConstraintMode() == null
                        || ((TimeLineConfigAp) item).getLogicKey() == null) {
                    return null;
                }
                // 把List<Map<String,Object>>结构中的key值转出来
                LinkedHashSet<String> listLogicKey = Sets.newLinkedHashSet();
                ((TimeLineConfigAp) item).getLogicKey().forEach(map -> listLogicKey.add(String.valueOf(map.get("key"))));
                TimelineEntityConf timelineEntityConf = new TimelineEntityConf(
                        TimelineModelTypeEnum.fromTypeName(((TimeLineConfigAp) item).getTimeConstraintMode()), listLogicKey);
                timelineEntityConf.setStartDateLimit(((TimeLineConfigAp) item).getStartDateLimit());
                timelineEntityConf.setCover(((TimeLineConfigAp) item).getCover());
                timelineEntityConf.setNeedTimerDealCurrent(((TimeLineConfigAp) item).getNeedTimerDealCurrent());
                return timelineEntityConf;
            }
        }

        return null;
    }


    /**
     * 按逻辑键取值查询数据
     *
     * @param formNumber        实体编码
     * @param logicKeyValsList entityConf.logicKey对应的字段取值键值对MAP集合
     */
    @Override
    public List<DynamicObject> queryTimespanByLogicKey(String formNumber, List<Map<String, Object>> logicKeyValsList) {
        QFilter qFilter = null;
        // Builds one filter from the pairs: the pairs inside one map are ANDed, and the maps are
        // ORed with each other. For example, [{a=1,b=2},{a=3}] becomes (a=1 AND b=2) OR (a=3). An
        // empty list leaves qFilter null, and the load then receives a one-element array holding
        // null.
        for (Map<String, Object> logicKeyVals : logicKeyValsList) {
            QFilter qFilterTemp = null;
            for (Map.Entry<String, Object> entry : logicKeyVals.entrySet()) {
                String logicKeyField = entry.getKey();
                // A DynamicObject value is replaced by its "id" property, so reference fields are
                // compared by id and not by object.
                Object val = entry.getValue() instanceof DynamicObject ? ((DynamicObject) entry.getValue()).get("id") : entry.getValue();

                if (qFilterTemp == null) {
                    qFilterTemp = new QFilter(logicKeyField, "=", val);
                } else {
                    qFilterTemp.and(new QFilter(logicKeyField, "=", val));
                }
            }
            if (qFilter == null) {
                qFilter = qFilterTemp;
            } else {
                qFilter.or(qFilterTemp);
            }
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formNumber);
        return Arrays.stream(hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{qFilter})).collect(Collectors.toList());
    }

    /**
     * 使用QFilter查询数据
     */
    @Override
    public List<DynamicObject> queryTimespanByQFilter(String formNumber, QFilter qfilter) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formNumber);
        return Arrays.stream(hrBaseServiceHelper.loadDynamicObjectArray(new QFilter[]{qfilter})).collect(Collectors.toList());
    }

    /**
     * 写入日志
     */
    public void writeLog(String operationKey, List<DynamicObject> newDy, Long eventId) {
        // Any exception while building or inserting the log is only logged, so a logging failure
        // never reaches the caller's operation.
        try {
            TimelineLogHandler timelineLogHandler = new TimelineLogHandler();
            // The modify content is built from the operation key and the records first, and the
            // resulting map is then passed with the records and event id into one batch insert.
            Map<String, TimelineEntityModifyInfo> modifyInfoMap = timelineLogHandler.buildModifyContent(operationKey, newDy.toArray(new DynamicObject[]{}));
            timelineLogHandler.batchInsertLog(newDy, eventId, modifyInfoMap);
        } catch (Exception exception) {
            LOG.error(exception);
        }
    }
}
