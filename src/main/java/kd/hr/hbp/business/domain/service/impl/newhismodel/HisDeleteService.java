/*
 * Deletes history-model business objects and their related records in three modes: every row and
 * event record of given boids, only unfinished initialisation rows of whole batches across an
 * entity, or only those rows for chosen boid and batch pairs. Every public method validates its
 * input first and throws KDBizException on bad input. The batch modes return one message list that
 * mixes problem notes with per-boid success notes. Both batch modes share one rule: a boid's
 * history rows, sorted by effective date up to the first finished row, must begin with exactly the
 * requested batches before any row is removed.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionBO;
import kd.hr.hbp.business.domain.repository.HisEventEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.HisModelEventDataService;
import kd.hr.hbp.business.domain.service.newhismodel.IHisDeleteService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stateless apart from the lazily built shared instance, so one object serves every caller.
 */
public class HisDeleteService implements IHisDeleteService {
    /**
     * Declared volatile so the double-checked lock in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile HisDeleteService hisDeleteService = null;

    public static HisDeleteService getInstance() {
        // The first check skips the lock once the instance exists; the second, inside the lock,
        // stops two threads that both saw null from each building one.
        if (hisDeleteService == null) {
            synchronized (HisDeleteService.class) {
                if (hisDeleteService == null) {
                    hisDeleteService = new HisDeleteService();
                }
            }
        }
        return hisDeleteService;
    }

    private static final Log LOGGER = LogFactory.getLog(HisDeleteService.class);

    /**
     * Removes the event records tied to the boids but not the boids themselves. It does no
     * validation of its own, so a null bo or a null boid list fails here; deleteBo validates
     * before calling it.
     */
    @Override
    public void deleteBoEventData(HisBaseBo hisBaseBo) {
        Long[] boIds = hisBaseBo.getBoIdList().toArray(new Long[0]);
        String entityNumber = hisBaseBo.getEntityNumber();
        LOGGER.info("entityNumber : ----->{}", entityNumber);
        // With no event group configured for the entity there is nothing to clean up, so the
        // method returns quietly.
        DynamicObject dyEventGroup = HisModelEventDataService.getInstance().getEventGroupDyByEntity(entityNumber);
        if (dyEventGroup == null) {
            return;
        }

        // The group names three related entities: the events, the business events that link boids
        // to events, and version events keyed by business event id.
        DynamicObject dyEvent = dyEventGroup.getDynamicObject("evententity");
        DynamicObject dyBsEvent = dyEventGroup.getDynamicObject("busevententity");
        DynamicObject dyVersionEvent = dyEventGroup.getDynamicObject("hisevententity");
        String eventEntityNumber = dyEvent.getString("number");
        String bussEventEntityNumber = dyBsEvent.getString("number");
        String versionEventEntityNumber = dyVersionEvent.getString("number");
        LOGGER.info("eventEntityNumber ----->: {}", eventEntityNumber);
        LOGGER.info("bussEventEntityNumber ----->: {}", bussEventEntityNumber);
        LOGGER.info("versionEventEntityNumber ----->: {}", versionEventEntityNumber);

        HRBaseServiceHelper eventServiceHelper = new HRBaseServiceHelper(eventEntityNumber);
        HRBaseServiceHelper bussEventServiceHelper = new HRBaseServiceHelper(bussEventEntityNumber);
        HRBaseServiceHelper versionEventServiceHelper = new HRBaseServiceHelper(versionEventEntityNumber);

        // Returns early only on null; an empty array goes on with empty id sets.
        DynamicObject[] dyBussEvents =
                HisEventEntityRepository.queryBussEventByBoIds(bussEventServiceHelper, boIds);
        if (dyBussEvents == null) {
            return;
        }


        LOGGER.info("dyBussEvents.length ----->: {}", dyBussEvents.length);

        // Both sets are filled in one pass, so the version events and the candidate events come
        // from the same business event rows. The sets drop duplicates, since several business
        // events may share one event.
        Set<Long> bussEventIdSet = new HashSet<>(dyBussEvents.length);
        Set<Long> eventIdSet = new HashSet<>(dyBussEvents.length);
        for (DynamicObject dynamicObject : dyBussEvents) {
            Long id = dynamicObject.getLong("id");
            bussEventIdSet.add(id);
            LOGGER.info("id ----->: {}", id.toString());
            Long eventId = dynamicObject.getLong("event");
            LOGGER.info("eventId ----->: {}", eventId.toString());
            eventIdSet.add(eventId);
        }


        // 删除版本事件数据
        HisEventEntityRepository.deleteVersionEvent(versionEventServiceHelper, bussEventIdSet.toArray(new Long[0]));
        // 删除业务事件
        HisEventEntityRepository.deleteBussEvent(bussEventServiceHelper, boIds);

        // 查询仍引用这些事件的业务事件
        DynamicObject[] dyRestEvent =
                HisEventEntityRepository.queryBussEventByEventIds(bussEventServiceHelper, boIds, eventIdSet.toArray(new Long[0]));
        // 删除不再被引用的事件
        Set<Long> restEventId = Arrays.stream(dyRestEvent).map(dy -> dy.getLong("event")).collect(Collectors.toSet());

        // Events still referenced by some business event are taken out of the candidates, so
        // shared events survive. Version events must go before business events, because they are
        // found through business event ids that are gone after deleteBussEvent runs.
        eventIdSet.removeAll(restEventId);

        // The guard skips the delete call when every candidate event is still in use.
        if (eventIdSet.size() > 0) {
            HisEventEntityRepository.deleteEvent(eventServiceHelper, eventIdSet.toArray(new Long[0]));
        }
    }

    /**
     * Events are removed before the bo rows, since the business event lookup goes by the same
     * boids.
     */
    @Override
    public void deleteBo(HisBaseBo hisBaseBo) {
        validateParam(hisBaseBo);

        //事件删除
        deleteBoEventData(hisBaseBo);

        //  bo删除
        deleteBoData(hisBaseBo);
    }

    /**
     * Removes every row of the listed boids, whatever its version or init status.
     */
    private void deleteBoData(HisBaseBo hisBaseBo) {
        String entityNumber = hisBaseBo.getEntityNumber();
        List<Long> boIds = hisBaseBo.getBoIdList();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        // For BU base data the rows are loaded and passed to baseDataDeleteHandler first; this
        // must happen before deleteByFilter, because the rows can no longer be loaded once
        // deleted.
        if (HisCommonService.getInstance().isBuBaseData(entityNumber)) {
            QFilter[] qFilter = {new QFilter("boid", "in", boIds)};
            DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);
            BaseDataServiceHelper.baseDataDeleteHandler(dynamicObjects);
        }
        QFilter[] qFilter = {new QFilter("boid", "in", boIds)};
        serviceHelper.deleteByFilter(qFilter);
    }

    /**
     * The checks run in order, so a null bo is reported before a missing entity number or an empty
     * boid list.
     */
    private void validateParam(HisBaseBo hisBaseBo) {
        if (hisBaseBo == null) {
            throw new KDBizException(ResManager.loadKDString("删除参数为空", "HisDeleteService_1", "hrmp-hbp-business", new Object[0]));
        }

        String entityNumber = hisBaseBo.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码为空", "HisDeleteService_2", "hrmp-hbp-business", new Object[0]));
        }

        if (CollectionUtils.isEmpty(hisBaseBo.getBoIdList())) {
            throw new KDBizException(ResManager.loadKDString("boid数据为空", "HisDeleteService_3", "hrmp-hbp-business", new Object[0]));
        }
    }

    @Override
    public List<String> deleteBoByInitBatch(HisDelVersionApiParam hisDelVersionApiParam) {
        validateParam(hisDelVersionApiParam);
        return deleteBoData(hisDelVersionApiParam);
    }

    /**
     * Same checks as the other overload, but the list it requires is the set of init batches.
     */
    private void validateParam(HisDelVersionApiParam hisDelVersionApiParam) {
        if (hisDelVersionApiParam == null) {
            throw new KDBizException(ResManager.loadKDString("删除参数为空", "HisDeleteService_1", "hrmp-hbp-business", new Object[0]));
        }

        String entityNumber = hisDelVersionApiParam.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码为空", "HisDeleteService_2", "hrmp-hbp-business", new Object[0]));
        }

        if (CollectionUtils.isEmpty(hisDelVersionApiParam.getInitBatchs())) {
            throw new KDBizException(ResManager.loadKDString("initBatchList为空", "HisDeleteService_4", "hrmp-hbp-business", new Object[0]));
        }
    }

    /**
     * 按初始化批次删除未完成初始化的历史版本数据
     *
     * @param hisDelVersionApiParam
     * @return 处理信息
     */
    private List<String> deleteBoData(HisDelVersionApiParam hisDelVersionApiParam) {
        // Collects both problem notes and "deleted" notes; it is returned on every path, and some
        // paths return it after deleting nothing.
        List<String> errMsg = new ArrayList<>(8);
        String entityNumber = hisDelVersionApiParam.getEntityNumber();


        // 判断initbatch和initstatus是否存在
        Pair<Boolean, Boolean> hasInitFiled = HisCommonService.getInstance().hasInitFiled(entityNumber);
        // The pair's left value tells whether initstatus exists and its right value whether
        // initbatch exists. Both notes can be added before the early return.
        if (!Boolean.TRUE.equals(hasInitFiled.getLeft())) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%s initstatus属性不存在，请检查",
                            "HisDeleteService_5", "hrmp-hbp-business", new Object[0]),
                    entityNumber));
        }

        if (!Boolean.TRUE.equals(hasInitFiled.getRight())) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%s initbatch属性不存在，请检查",
                            "HisDeleteService_6", "hrmp-hbp-business", new Object[0]),
                    entityNumber));
        }

        if (!CollectionUtils.isEmpty(errMsg)) {
            return errMsg;
        }

        // The requested batch set is used both to filter rows and, by its size, as the number of
        // leading batches each boid must match.
        Set<Long> initBatchSet = hisDelVersionApiParam.getInitBatchs();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);

        QFilter initBatchQFilter = HRQFilterHelper.buildIn("initbatch", initBatchSet);
        DynamicObject[] objects =
                serviceHelper.query("number, initbatch, initstatus, boid", new QFilter[]{initBatchQFilter});

        // No row in any requested batch means there is nothing to delete.
        if (HRArrayUtils.isEmpty(objects)) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%1$s的批次：%2$s未检索到任何数据，请检查",
                            "HisDeleteService_8", "hrmp-hbp-business", new Object[0]),
                    entityNumber, initBatchSet));
            return errMsg;
        }

        // The per-boid notes are only reported when no boid at all qualifies; otherwise the "not
        // consecutive" or "deleted" notes below take their place.
        List<String> errBoidMsg = new ArrayList<>(8);
        // 批次已完成、不能删除的boid
        Set<Object> errBoids = new HashSet<>(8);
        Set<Object> matchBoids = new HashSet<>(8);
        Arrays.stream(objects)
                .forEach(item -> {
                    // Once a boid has been marked finished, its later rows are skipped, so it gets
                    // only one note.
                    Object boid = item.get("boid");
                    if (errBoids.contains(boid)) {
                        return;
                    }

                    String initStatus = item.getString("initstatus");
                    String initBatch = item.getString("initbatch");

                    // Init status "2" marks a finished row in these methods; such a boid is noted
                    // and is not added from that row.
                    if ("2".equals(initStatus)) {
                        errBoids.add(boid);
                        errBoidMsg.add(String.format(Locale.ROOT,
                                ResManager.loadKDString("boid：%1$s的批次：%2$s已完成，无法删除，此boid相关数据将不处理，请调整",
                                        "HisDeleteService_7", "hrmp-hbp-business", new Object[0]),
                                boid, initBatch));
                        return;
                    }

                    // The boid qualifies for the next step, which works on its whole history, not
                    // just the rows in the requested batches.
                    matchBoids.add(boid);
                });

        // Every boid hit a finished row, so the joined notes are returned as one message.
        if (CollectionUtils.isEmpty(matchBoids)) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%1$s %2$s", "HisDeleteService_9",
                            "hrmp-hbp-business", new Object[0]),
                    entityNumber, String.join(";", errBoidMsg)));
            return errMsg;
        }

        // Loads all non-current version rows of the candidate boids, including rows outside the
        // requested batches, so batch order can be checked per boid.
        QFilter boidQFilter = new QFilter("boid", "in", matchBoids);
        QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", '0');
        QFilter[] qFilter = {boidQFilter, hisVersionFilter};
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(qFilter);

        //按boid分组
        Map<String, List<DynamicObject>> boidGroupDyns = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(item -> item.getString("boid"),
                        Collectors.toList()));

        // Ids from all qualifying boids are gathered here so one filtered delete handles them all.
        List<Object> delAllIds = new ArrayList<>(8);
        for (Map.Entry<String, List<DynamicObject>> boidGroup : boidGroupDyns.entrySet()) {
            String boId = boidGroup.getKey();
            List<DynamicObject> boidDyns = boidGroup.getValue();
            // 按生效日期排序
            DynamicObject[] targetDyns = boidDyns.toArray(new DynamicObject[0]);
            // Sorting by effective date lets the loop below read the boid's batches in time order.
            SortingDynamicObjectEffDateService.getInstance().quickSort(targetDyns);

            int matchNum = 0;
            // The batches are kept in first-seen order without repeats; for example, rows in
            // batches 10,10,11 give [10,11].
            LinkedList<Long> initBatchs = new LinkedList<>();
            List<Object> delIds = new ArrayList<>(8);

            // Rows of the requested batches are collected only up to the first finished row; that
            // row, everything after it in date order and rows of other batches are kept.
            for (DynamicObject targetDyn : targetDyns) {
                // 遇到已完成初始化的数据即停止
                String initStatus = targetDyn.getString("initstatus");
                if (initStatus.equals("2")) {
                    break;
                }

                Long initBatch = targetDyn.getLong("initbatch");
                if (!initBatchs.contains(initBatch)) {
                    initBatchs.add(initBatch);
                }

                // 记录当前数据
                if (initBatchSet.contains(initBatch)) {
                    delIds.add(targetDyn.get("id"));
                }
            }

            // Counts how many of the leading distinct batches are in the requested set and stops
            // at the first one that is not.
            for (Long initBatch : initBatchs) {
                if (!initBatchSet.contains(initBatch)) {
                    break;
                }
                matchNum++;
            }

            // For requested {10,11}: leading batches [10,11,12] give a count of 2, which matches,
            // and the collected rows of 10 and 11 are deleted. Leading batches [10,12,11] stop at
            // 12 with a count of 1, so the boid is reported as not consecutive.
            if (matchNum == initBatchSet.size()) {
                delAllIds.addAll(delIds);
                // The current version row is looked up separately, and only when it also lies in a
                // requested batch.
                QFilter oneBoidQFilter = new QFilter("boid", "=", boId);
                QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '1');

                // 批次内的当前版本数据一并删除
                DynamicObject curVersionDyn =
                    serviceHelper.queryOne("id", new QFilter[]{initBatchQFilter, oneBoidQFilter, currentVersionFilter});
                if (!HRObjectUtils.isEmpty(curVersionDyn)) {
                    delAllIds.add(curVersionDyn.get("id"));
                }

                // A success note is added now, although the rows are only deleted after every boid
                // has been processed.
                errMsg.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("实体：%1$s的批次：%2$s boId：%3$s删除成功",
                                "HisDeleteService_15", "hrmp-hbp-business", new Object[0]),
                        entityNumber, initBatchSet, boId));
                continue;
            }

            // Reached when the count differs from the number of requested batches, including when
            // the boid had no unfinished rows.
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%1$s boId：%2$s的批次不连续，无法删除，请调整",
                            "HisDeleteService_10", "hrmp-hbp-business", new Object[0]),
                    entityNumber, boId));
        }

        // If no boid qualified, only the messages are returned and no delete is issued.
        if (CollectionUtils.isEmpty(delAllIds)) {
            return errMsg;
        }

        // 批量删除
        QFilter[] delAllIdsQFilter = {new QFilter("id", "in", delAllIds)};

        // BU base data rows go through baseDataDeleteHandler while they can still be loaded,
        // before the physical delete.
        if (HisCommonService.getInstance().isBuBaseData(entityNumber)) {
            DynamicObject[] dyns = serviceHelper.loadDynamicObjectArray(delAllIdsQFilter);
            BaseDataServiceHelper.baseDataDeleteHandler(dyns);
        }

        serviceHelper.deleteByFilter(delAllIdsQFilter);

        return errMsg;
    }

    /**
     * Like the batch-only mode, but each HisDelVersionBO names its own boids and batches, and each
     * group is deleted on its own.
     */
    @Override
    public List<String> deleteBoByInitBatchAndBoid(HisDelVersionApiParam hisDelVersionApiParam) {
        validateInitBatchAndBoidParam(hisDelVersionApiParam);
        return deleteBoDataByInitBatchAndBoid(hisDelVersionApiParam);
    }

    private void validateInitBatchAndBoidParam(HisDelVersionApiParam hisDelVersionApiParam) {
        if (hisDelVersionApiParam == null) {
            throw new KDBizException(ResManager.loadKDString("删除参数为空", "HisDeleteService_1", "hrmp-hbp-business", new Object[0]));
        }

        String entityNumber = hisDelVersionApiParam.getEntityNumber();
        if (StringUtils.isEmpty(entityNumber)) {
            throw new KDBizException(ResManager.loadKDString("实体编码为空", "HisDeleteService_2", "hrmp-hbp-business", new Object[0]));
        }

        Set<HisDelVersionBO> hisDelVersionBOs = hisDelVersionApiParam.getHisDelVersionBOs();
        if (CollectionUtils.isEmpty(hisDelVersionBOs)) {
            throw new KDBizException(ResManager.loadKDString("hisDelVersionBOs为空", "HisDeleteService_11", "hrmp-hbp-business", new Object[0]));
        }

        // Every group needs both boids and batches; one bad group rejects the whole request before
        // anything is deleted.
        for (HisDelVersionBO hisDelVersionBO : hisDelVersionBOs) {
            Set<Long> boIds = hisDelVersionBO.getBoIds();
            Set<Long> initBatchs = hisDelVersionBO.getInitBatchs();
            if (CollectionUtils.isEmpty(boIds)) {
                throw new KDBizException(ResManager.loadKDString("boIdList为空", "HisDeleteService_12", "hrmp-hbp-business", new Object[0]));
            }

            if (CollectionUtils.isEmpty(initBatchs)) {
                throw new KDBizException(ResManager.loadKDString("initBatchList为空", "HisDeleteService_13", "hrmp-hbp-business", new Object[0]));
            }
        }
    }

    /**
     * A failing group or boid adds a note and processing moves on, so one call can delete some
     * groups and report on others.
     */
    private List<String> deleteBoDataByInitBatchAndBoid(HisDelVersionApiParam hisDelVersionApiParam) {
        String entityNumber = hisDelVersionApiParam.getEntityNumber();

        List<String> errMsg = new ArrayList<>(8);
        // 判断initbatch和initstatus是否存在
        Pair<Boolean, Boolean> hasInitFiled = HisCommonService.getInstance().hasInitFiled(entityNumber);
        if (!Boolean.TRUE.equals(hasInitFiled.getLeft())) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%s initstatus属性不存在，请检查",
                            "HisDeleteService_5", "hrmp-hbp-business", new Object[0]),
                    entityNumber));
        }

        if (!Boolean.TRUE.equals(hasInitFiled.getRight())) {
            errMsg.add(String.format(Locale.ROOT,
                    ResManager.loadKDString("实体：%s initbatch属性不存在，请检查",
                            "HisDeleteService_6", "hrmp-hbp-business", new Object[0]),
                    entityNumber));
        }

        if (!CollectionUtils.isEmpty(errMsg)) {
            return errMsg;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        Set<HisDelVersionBO> hisDelVersionBOs = hisDelVersionApiParam.getHisDelVersionBOs();
        // Each group builds its own delAllIds and runs its own delete, so an earlier group stays
        // deleted even when later groups delete nothing.
        for (HisDelVersionBO hisDelVersionBO : hisDelVersionBOs) {
            List<Object> delAllIds = new ArrayList<>(8);
            Set<Long> boIdSet = hisDelVersionBO.getBoIds();
            Set<Long> initBatchSet = hisDelVersionBO.getInitBatchs();

            // Only rows that match both a requested batch and a requested boid are read for the
            // existence checks.
            QFilter initBatchQFilter = HRQFilterHelper.buildIn("initbatch", initBatchSet);
            QFilter boIdQFilter = HRQFilterHelper.buildIn("boid", boIdSet);
            DynamicObject[] objects =
                    serviceHelper.query("number, initbatch, initstatus, boid",
                            new QFilter[]{initBatchQFilter, boIdQFilter});

            // No match for the whole group gives one note listing all its batches and boids.
            if (HRArrayUtils.isEmpty(objects)) {
                errMsg.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("实体：%1$s的批次：%2$s boId：%3$s未检索到任何数据，请检查",
                                "HisDeleteService_14", "hrmp-hbp-business", new Object[0]),
                        entityNumber, initBatchSet, boIdSet));
                continue;
            }

            // 校验传递过来的boid跟initbatch是否在当前的数据中存在
            Map<Long, Set<Long>> boidGroupBatchs =
                    Arrays.stream(objects)
                            .collect(Collectors.groupingBy(item -> item.getLong("boid"),
                                    Collectors.mapping(item -> item.getLong("initbatch"),
                                            Collectors.toSet())));

            // Each requested boid needs rows in every requested batch; for example, if batches
            // {10,11} are asked and the boid has rows only in 10, the note lists the missing batch
            // 11.
            for (Long boId : boIdSet) {
                Set<Long> initBatchs = boidGroupBatchs.get(boId);
                if (HRCollUtil.isEmpty(initBatchs)) {
                    errMsg.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("实体：%1$s的批次：%2$s boId：%3$s未检索到任何数据，请检查",
                                    "HisDeleteService_14", "hrmp-hbp-business", new Object[0]),
                            entityNumber, initBatchSet, boId));
                    continue;
                }

                // removeAll works on the result of HRObjectUtils.clone, not on initBatchSet, which
                // later boids and the filters still read.
                Set<Long> initBatchSetClone = (Set<Long>) HRObjectUtils.clone(initBatchSet);
                initBatchSetClone.removeAll(initBatchs);
                if (HRCollUtil.isNotEmpty(initBatchSetClone)) {
                    errMsg.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("实体：%1$s的批次：%2$s boId：%3$s未检索到任何数据，请检查",
                                    "HisDeleteService_14", "hrmp-hbp-business", new Object[0]),
                            entityNumber, initBatchSetClone, boId));
                    continue;
                }

                // All non-current rows of this one boid are loaded, not just those in the
                // requested batches, so batch order can be checked.
                QFilter boidQFilter = new QFilter("boid", "=", boId);
                QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", '0');
                QFilter[] qFilter = {boidQFilter, hisVersionFilter};
                DynamicObject[] targetDyns = serviceHelper.loadDynamicObjectArray(qFilter);

                // 按生效日期排序
                SortingDynamicObjectEffDateService.getInstance().quickSort(targetDyns);
                // Uses the same rule as the batch-only mode: the distinct batches of the sorted,
                // unfinished rows must start with exactly the requested set.
                int matchNum = 0;
                LinkedList<Long> boidInitBatchs = new LinkedList<>();
                List<Object> delIds = new ArrayList<>(8);
                for (DynamicObject targetDyn : targetDyns) {
                    // 遇到已完成初始化的数据即停止
                    String initStatus = targetDyn.getString("initstatus");
                    if (initStatus.equals("2")) {
                        break;
                    }

                    Long initBatch = targetDyn.getLong("initbatch");
                    if (!boidInitBatchs.contains(initBatch)) {
                        boidInitBatchs.add(initBatch);
                    }

                    // 记录当前数据
                    if (initBatchSet.contains(initBatch)) {
                        delIds.add(targetDyn.get("id"));
                    }
                }

                for (Long initBatch : boidInitBatchs) {
                    if (!initBatchSet.contains(initBatch)) {
                        break;
                    }
                    matchNum++;
                }

                if (matchNum == initBatchSet.size()) {
                    delAllIds.addAll(delIds);
                    // boidQFilter and initBatchQFilter are reused, so the current version row is
                    // deleted only if it lies in a requested batch.
                    QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '1');

                    // 批次内的当前版本数据一并删除
                    DynamicObject curVersionDyn =
                            serviceHelper.queryOne("id", new QFilter[]{initBatchQFilter, boidQFilter, currentVersionFilter});
                    if (!HRObjectUtils.isEmpty(curVersionDyn)) {
                        delAllIds.add(curVersionDyn.get("id"));
                    }

                    errMsg.add(String.format(Locale.ROOT,
                            ResManager.loadKDString("实体：%1$s的批次：%2$s boId：%3$s删除成功",
                                    "HisDeleteService_15", "hrmp-hbp-business", new Object[0]),
                            entityNumber, initBatchSet, boId));
                    continue;
                }

                errMsg.add(String.format(Locale.ROOT,
                        ResManager.loadKDString("实体：%1$s boId：%2$s的批次不连续，无法删除，请调整",
                                "HisDeleteService_10", "hrmp-hbp-business", new Object[0]),
                        entityNumber, boId));
            }

            // A group with no qualifying boid issues no delete.
            if (CollectionUtils.isEmpty(delAllIds)) {
                continue;
            }

            // 批量删除
            QFilter[] delAllIdsQFilter = {new QFilter("id", "in", delAllIds)};

            // BU base data rows are loaded and handed to baseDataDeleteHandler before
            // deleteByFilter removes them.
            if (HisCommonService.getInstance().isBuBaseData(entityNumber)) {
                DynamicObject[] dyns = serviceHelper.loadDynamicObjectArray(delAllIdsQFilter);
                BaseDataServiceHelper.baseDataDeleteHandler(dyns);
            }

            serviceHelper.deleteByFilter(delAllIdsQFilter);
        }
        // Holds the notes from every group in the order the groups were processed.
        return errMsg;
    }
}
