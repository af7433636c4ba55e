/*
 * Scheduled job that keeps the iscurrentdata flag of timeline records in step with today's date.
 * execute reads entity metadata whose inheritpath starts with a fixed prefix and whose type is not
 * "2", then resolves each entity's runtime type. It skips entities that fail to resolve, that have
 * no table alias, or whose alias was already handled. Only entities with a timeline configuration
 * that is not the interruption-overlap model and that asks for timer handling are passed to
 * updateIsCurrentData. A failure on one entity is logged and the loop moves on.
 */
package kd.hr.hbp.business.service.timeline.task;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class TimelineUpdateIsCurrentDataTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(TimelineUpdateIsCurrentDataTask.class);

    /**
     * Used with a like filter and a trailing "%", so every entity whose inheritance path begins
     * with this value is selected.
     */
    private static final String inheritPath = "0NKB12K4VH2O,4P3X7D6IF4T1";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        HRBaseServiceHelper metaHelper = new HRBaseServiceHelper("bos_devpn_entitymeta");

        QFilter inheritQFilter = new QFilter("inheritpath", "like", inheritPath + "%");
        QFilter typeQFilter = new QFilter("type", "!=", "2");

        DynamicObjectCollection metaDataCol = metaHelper.queryOriginalCollection("number", new QFilter[]{inheritQFilter, typeQFilter});

        Set<String> tableNameSet = Sets.newHashSetWithExpectedSize(metaDataCol.size());
        // Truncated to the start of the day so date-only startdate and enddate compare by whole
        // days; computed once, so every entity in one run uses the same day.
        Date now = HRDateTimeUtils.truncateDate(new Date());

        for (DynamicObject metaDy : metaDataCol) {

            String entityNumber = metaDy.getString("number");
            MainEntityType dataEntityType;
            // An entity number that cannot be resolved is logged and skipped instead of aborting
            // the whole run.
            try {
                dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            } catch (Exception exception) {
                LOGGER.error("TimelineUpdateIsCurrentDataTask entity number: {} get entityType error: ", entityNumber, exception);
                continue;
            }
            // Several entity numbers can share one physical table alias; Set.add returns false for
            // the second and later ones, so each table is updated at most once per run.
            if (dataEntityType.getAlias() == null || !tableNameSet.add(dataEntityType.getAlias())) {
                continue;
            }
            try {
                // 校验配置
                TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
                // A missing configuration, the interruption-overlap model, or a configuration that
                // does not ask for timer handling leaves the entity untouched.
                if (entityConfig == null ||
                        TimelineModelTypeEnum.INTERRUPTION_OVERLAP == entityConfig.getModelTypeEnum() ||
                        !entityConfig.getNeedTimerDealCurrent()) {
                    continue;
                }
                updateIsCurrentData(entityNumber, now);
            } catch (Exception exception) {
                LOGGER.error("TimelineUpdateIsCurrentDataTask update error: ", exception);
            }
        }
    }

    /**
     * Flips stale flags in two passes and saves both in one call. With today D, a record spanning
     * D-5 to D+5 flagged false becomes true, and a record ending D-1 flagged true becomes false.
     */
    private void updateIsCurrentData(String entityNumber, Date now) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection saveCol = new DynamicObjectCollection();

        QFilter currentDataQFilter = new QFilter("iscurrentdata", "=", Boolean.FALSE);
        QFilter startQFilter = new QFilter("startdate", "<=", now);
        QFilter endQFilter = new QFilter("enddate", ">=", now);
        // Only the iscurrentdata field is queried, because it is the only value changed before the
        // save.
        DynamicObject[] currentDataCol = helper.query("iscurrentdata", new QFilter[]{currentDataQFilter, startQFilter, endQFilter});
        if (currentDataCol.length > 0) {
            for (DynamicObject data : currentDataCol) {
                data.set("iscurrentdata", Boolean.TRUE);
            }
            saveCol.addAll(Arrays.asList(currentDataCol));
        }

        currentDataQFilter = new QFilter("iscurrentdata", "=", Boolean.TRUE);
        QFilter dateQFilter = new QFilter("startdate", ">", now);
        // The OR gives "starts after today or ended before today", which is the exact complement
        // of the inclusive range used in the first query.
        dateQFilter.or(new QFilter("enddate", "<", now));
        DynamicObject[] notCurrentDataCol = helper.query("iscurrentdata", new QFilter[]{currentDataQFilter, dateQFilter});
        if (notCurrentDataCol.length > 0) {
            for (DynamicObject data : notCurrentDataCol) {
                data.set("iscurrentdata", Boolean.FALSE);
            }
            saveCol.addAll(Arrays.asList(notCurrentDataCol));
        }
        // No save call is made when neither query found a flag to correct.
        if (!saveCol.isEmpty()) {
            helper.save(saveCol);
        }
    }



}
