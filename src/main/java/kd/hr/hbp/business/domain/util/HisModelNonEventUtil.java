/*
 * Writes the event trail for history-model data saved outside an event flow. saveNonDatasEvent
 * finds the event group registered for the entity, falling back to the application's default
 * group, and fails if neither exists. saveEventGroup then builds one event, one business sub-event
 * per saved object, and one history event per affected version listed in effectRelMap under that
 * object's id. getRelToEventMap builds those per-version entries. All records share one operation
 * time, and the result map returns the event id under "eventId".
 */
package kd.hr.hbp.business.domain.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.common.DynamicObjectCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.revocation.EventGroupService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.MapUtils;

//历史模型非事件化发事件逻辑
@SdkDeprecated
public class HisModelNonEventUtil {
    private static final Log LOGGER = LogFactory.getLog(HisModelNonEventUtil.class);

    /**
     * 方法描述：非事件化新增
     *
     * @param entityNumber 主数据实体
     * @return Map<String, Object> 包含事件id的结果
     */
    public static Map<String,Object> saveNonDatasEvent(String entityNumber, DynamicObject[] dynamicObjects, Map<Object,Object> effectRelMap){
        // Passing 0 makes getNewEventDy generate a fresh event id instead of loading an existing
        // event.
        return saveNonDatasEvent(entityNumber,dynamicObjects,effectRelMap, 0L);
    }

    /**
     * 方法描述：非事件化新增
     *
     * @param entityNumber 主数据实体
     * @return Map<String, Object> 包含事件id的结果
     */
    public static Map<String,Object> saveNonDatasEvent(String entityNumber, DynamicObject[] dynamicObjects, Map<Object,Object> effectRelMap,Long eventId){
        // Captured once so the event, the sub-events and the history events all carry the same
        // operation and creation time.
        Date operationDate  =  new Date();

        ArrayList<String> entityNumberList = Lists.newArrayListWithExpectedSize(16);
        entityNumberList.add(entityNumber);
        // A group registered for the entity takes priority, and the application's default group is
        // only looked up when there is none.
        Map<String, DynamicObject> eventGroupMap = EventGroupService.getInstance().getEntityToEventMap(entityNumberList);
        if (MapUtils.isEmpty(eventGroupMap)) {
            Map<String, String> entityToAppMap = EventGroupService.getInstance().getEntityToAppMap(entityNumberList);
            eventGroupMap = EventGroupService.getInstance().getAppDefaultEventMap(entityToAppMap);
        }
        Collection<DynamicObject> eventGroupDys = eventGroupMap.values();
        // Reached when neither lookup found a group; the message names both the entity and its
        // application so the right group can be registered.
        if(CollectionUtils.isEmpty(eventGroupDys)){
            throw new KDBizException(String.format(ResManager.loadKDString("操作失败，请注册实体%1$s或应用%2$s的事务组。","HisModelEvent_1","hrmp-hbp-business",new Object[0]),
                    entityNumber, EventGroupService.getInstance().getEntityToAppMap(entityNumberList).get(entityNumber)));
        }

        return saveEventGroup(entityNumber,eventGroupDys,dynamicObjects,effectRelMap,eventId,operationDate);
    }



    /**
     * 保存所有事件信息
     */
    private static Map<String,Object> saveEventGroup(String entityNumber, Collection<DynamicObject> eventGroupDys, DynamicObject[] dynamicObjects, Map<Object, Object> effectRelMap,Long eventId,Date operationDate) {
        Map<String,Object> returnMap = Maps.newHashMapWithExpectedSize(16);

        LOGGER.info("saveEventGroup-effectRelMap : {}",effectRelMap);
        // 获取事务组的事件实体
        DynamicObject eventGroup = eventGroupDys.iterator().next();
        // Only the first group is used even if several are returned; its evententity,
        // busevententity and hisevententity references decide which entities the three record
        // types are saved to.
        DynamicObject eventEntity = eventGroup.getDynamicObject("evententity");
        String eventEntityNumber = eventEntity.getString("number");
        HRBaseServiceHelper eventHelper = new HRBaseServiceHelper(eventEntityNumber);
        //生成事件
        DynamicObject saveEventDy = getNewEventDy(eventHelper, eventId,effectRelMap,operationDate);
        LOGGER.info("saveEventGroup-saveEventDy : {}",saveEventDy);
        // 获取事务组的业务子事件实体
        DynamicObject busiEventEntity = eventGroup.getDynamicObject("busevententity");
        String busiEventEntityNumber = busiEventEntity.getString("number");
        HRBaseServiceHelper busiEventHelper = new HRBaseServiceHelper(busiEventEntityNumber);
        DynamicObjectCollection busiEventCol = new DynamicObjectCollection();

        //获取事务组的历史业务事件
        DynamicObject hisEventEntity = eventGroup.getDynamicObject("hisevententity");
        String hisEventEntityNumber = hisEventEntity.getString("number");
        HRBaseServiceHelper hisEventHelper = new HRBaseServiceHelper(hisEventEntityNumber);
        DynamicObjectCollection hisEventCol = new DynamicObjectCollection();

        ORM orm = ORM.create();
        // One id per input object, read by the same index i in the sub-event loop below.
        long[] busiEventDyIds = orm.genLongIds(busiEventHelper.getEntityName(), dynamicObjects.length);

        //遍历所有影响的历史记录，取出记录总条数。
        int hisEventCount = 0;
        // This first pass counts the history events so all their ids can be generated in one call;
        // for example, objects with 3 and 0 affected versions give hisEventCount 3.
        for(int i = 0; i<dynamicObjects.length;i++){
            // effectRelMap mixes keys: object ids (Long, from getLong) map to lists of version
            // maps from getRelToEventMap, while string keys such as eventbatchtype carry event
            // settings. An object with no entry gets a sub-event but no history events.
            List<Map<String, Object>> relMapLists = (List<Map<String, Object>>)effectRelMap.get(dynamicObjects[i].getLong("id"));
            if(!CollectionUtils.isEmpty(relMapLists)){
                hisEventCount += relMapLists.size();
            }
        }
        long[] hisEventDyIds = orm.genLongIds(hisEventHelper.getEntityName(), hisEventCount);

        //历史事件id顺序号
        int hisEventIndex = 0;

        //生成业务子事件
        for(int i = 0; i<dynamicObjects.length;i++){
            // Every sub-event points to the same event id, so all objects in one call are grouped
            // under a single event.
            DynamicObject saveBusiEventDy = getNewBusiEventDy(dynamicObjects[i],busiEventHelper, entityNumber, saveEventDy.getLong("id"),busiEventDyIds[i],operationDate);
            busiEventCol.add(saveBusiEventDy);

            List<Map<String, Object>> relMapLists = (List<Map<String, Object>>)effectRelMap.get(dynamicObjects[i].getLong("id"));
            if(!CollectionUtils.isEmpty(relMapLists)){
                for(int j = 0 ; j < relMapLists.size(); j++){
                    //生成历史事件
                    DynamicObject saveHisEventDy = getNewHisEventDy(relMapLists.get(j),hisEventHelper, saveBusiEventDy,hisEventDyIds[hisEventIndex],operationDate);
                    hisEventCol.add(saveHisEventDy);
                    // hisEventIndex runs across all objects rather than per object, so with 3 and 2 versions
                    // the second object uses hisEventDyIds[3] and [4]; it must stay in step with
                    // the counting loop above, or the index runs past the array.
                    hisEventIndex++;
                }
            }

        }


        //事件id存入缓存并保存事件，缓存中已是同一事件id时不再保存事件
        //缓存键：HismodelEventId_实体编码_导入缓存后缀
        String nonEventIdKey = String.format("HismodelEventId_%s_%s", entityNumber, HisModelImportUtil.getImportCacheKeySuffix());
        Long dyEventId = saveEventDy.getLong("id");
        Long cacheEventId = HRAppCache.get("hbp").get(nonEventIdKey,Long.class);
        // The event is written only when the cached id differs from this event's id, so repeated
        // calls within one import that pass the same eventId skip saving it again; a failed save
        // is logged and thrown, so no sub-events or history events are saved without their event.
        if (cacheEventId == null || dyEventId == null || dyEventId.longValue() != cacheEventId.longValue()) {
            try {
                //保存事件
                eventHelper.saveOne(saveEventDy);
                // The cache is updated only after the save, so a later call with the same id saves
                // the event again if this one threw.
                HRAppCache.get("hbp").put(nonEventIdKey, saveEventDy.getLong("id"));
            } catch (Exception ex) {
                LOGGER.error(ex);
                throw ex;
            }
        }
        // Sub-events are written before the history events that reference them through busievent.
        busiEventHelper.save(busiEventCol);
        hisEventHelper.save(hisEventCol);
        returnMap.put("eventId",saveEventDy.getLong("id"));

        return  returnMap;

    }

    //构造事件：传入的事件id已存在时更新该事件，否则新建事件
    private static DynamicObject getNewEventDy(HRBaseServiceHelper eventHelper, Long eventId,Map<Object,Object> effectRelMap,Date operationDate){
        DynamicObject saveEventDy;
        // A non-zero eventId means reuse: the existing event is loaded and only its operate,
        // modify, batch type and event type fields are refreshed. If no row matches, the id is
        // kept and a new event is built with it.
        if (!Objects.isNull(eventId) && eventId != 0) {
            saveEventDy = eventHelper.loadDynamicObject(new QFilter("id", "=",eventId));
            if (!HRObjectUtils.isEmpty(saveEventDy)) {
                DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy, operationDate);
                DynamicObjectCommonService.getInstance().setSimpleModifyInfo(saveEventDy);
                // On the update path, batch type and event type come from effectRelMap's string
                // keys and default to "1" when absent.
                saveEventDy.set("eventbatchtype",Objects.isNull(effectRelMap.get("eventbatchtype"))? EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue(): effectRelMap.get("eventbatchtype"));
                saveEventDy.set("eventtype",Objects.isNull(effectRelMap.get("eventtype"))? "1": effectRelMap.get("eventtype"));
                return saveEventDy;
            }
        }else{
            // A null or 0 id gets a freshly generated id for the event entity.
            eventId = ORM.create().genLongId(eventHelper.getEntityName());
        }
        saveEventDy = eventHelper.generateEmptyDynamicObject();
        saveEventDy.set("id",eventId);
        // A new event always gets event type "1" whatever effectRelMap holds, unlike the update
        // path.
        saveEventDy.set("eventtype","1");
        saveEventDy.set("executeway",Objects.isNull(effectRelMap.get("executeway"))? "1": effectRelMap.get("executeway"));
        saveEventDy.set("status",EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue());
        saveEventDy.set("eventbatchtype",Objects.isNull(effectRelMap.get("eventbatchtype"))? EventOperateEnums.EVENT_PATCH_TYPE_SINGLE.getValue(): effectRelMap.get("eventbatchtype"));
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveEventDy, operationDate);
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveEventDy, operationDate);
        return saveEventDy;
    }

    //构造历史事件
    private static DynamicObject getNewHisEventDy(Map<String,Object> relMap, HRBaseServiceHelper hisEventHelper, DynamicObject saveBusiEventDy,long hisEventDyId,Date operationDate){
        DynamicObject saveHisEventDy = hisEventHelper.generateEmptyDynamicObject();
        saveHisEventDy.set("id",hisEventDyId);
        // prestatus and vid are filled from the datastatus and id entries that getRelToEventMap
        // puts in the map.
        saveHisEventDy.set("prestatus",relMap.get("datastatus"));
        saveHisEventDy.set("vid",relMap.get("id"));
        // Links the history event to its business sub-event, whose id is assigned before either
        // record is saved.
        saveHisEventDy.set("busievent",saveBusiEventDy.get("id"));
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveHisEventDy, operationDate);
        return saveHisEventDy;
    }

    //构造业务事件
    private static DynamicObject getNewBusiEventDy(DynamicObject dy,HRBaseServiceHelper busiEventHelper, String entityNumber, Long newEventId,long busiEventDyId,Date operationDate){
        DynamicObject saveBusiEventDy = busiEventHelper.generateEmptyDynamicObject();
        saveBusiEventDy.set("id",busiEventDyId);
        saveBusiEventDy.set("sourceentity",entityNumber);
        // The sub-event records the object's boid, while effectRelMap is looked up by the object's
        // row id.
        saveBusiEventDy.set("boid",dy.get("boid"));
        saveBusiEventDy.set("isbusinesseventbo","2");
        saveBusiEventDy.set("event",newEventId);
        saveBusiEventDy.set("status",EventOperateEnums.EVENT_STATUS_ALREADY_EXEC.getValue());
        DynamicObjectCommonService.getInstance().setSimpleOperateInfoByTime(saveBusiEventDy, operationDate);
        DynamicObjectCommonService.getInstance().setSimpleNewInfoByTime(saveBusiEventDy, operationDate);
        return saveBusiEventDy;
    }

    //取出数据的id和数据状态，供生成历史事件使用
    public static Map<String,Object> getRelToEventMap(DynamicObject dy){
        // Produces one element for the lists that callers place in effectRelMap under an object
        // id; getNewHisEventDy reads both entries.
        Map<String,Object> relMap = Maps.newHashMapWithExpectedSize(16);
        relMap.put("id",dy.getLong("id"));
        relMap.put("datastatus",dy.getString("datastatus"));
        return relMap;
    }
}
