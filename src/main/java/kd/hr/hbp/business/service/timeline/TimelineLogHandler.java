/*
 * Builds and stores field-level change logs for business entities. buildModifyContent compares
 * each incoming object with its stored copy, which is reloaded from the database for deletes and
 * read from the cache otherwise. It produces, per primary key, a tree of TimelineEntityModifyInfo
 * holding changed fields and nested entry rows. batchInsertLog then turns each non-empty tree into
 * one hbp_timelinelog row with the tree serialized as JSON, and inserts all rows through LogORM
 * under one event id. The one-argument batchInsertLog reads the map held in modifyInfoMap, so that
 * map must be filled, for example with buildModifyContent's result, before it is called.
 */
package kd.hr.hbp.business.service.timeline;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityModifyInfo;
import kd.hr.hbp.business.service.timeline.dao.TimelineFieldModifyInfo;
import kd.hr.hbp.common.constants.timeline.TimelineLogConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Compares and logs changes; the only state kept between calls is modifyInfoMap, so one instance
 * carries the result of a compare step into a later log step.
 */
public class TimelineLogHandler implements TimelineLogConstants {

    private static final Log LOG = LogFactory.getLog(TimelineLogHandler.class);

    /**
     * Keys are the string form of each object's primary key, as produced by buildModifyContent;
     * while the map is empty, batchInsertLog writes no rows because every lookup misses.
     */
    private Map<String, TimelineEntityModifyInfo> modifyInfoMap = new HashMap<>();

    public Map<String, TimelineEntityModifyInfo> getModifyInfoMap() {
        return this.modifyInfoMap;
    }

    public void setModifyInfoMap(Map<String, TimelineEntityModifyInfo> modifyInfoMap) {
        this.modifyInfoMap = modifyInfoMap;
    }

    /**
     * Generates a fresh long id so every log row written by this call shares one event id and can
     * be grouped afterwards.
     */
    public void batchInsertLog(List<DynamicObject> dys) {
        batchInsertLog(dys, ID.genLongId(), this.modifyInfoMap);
    }

    /**
     * Precondition: dys is non-empty and every object has the same entity type, because the entity
     * number and its timeline config come from the first object only. Objects with no entry, or an
     * empty entry, in modifyInfoMap are skipped. All rows share one timestamp taken before the
     * loop.
     */
    public void batchInsertLog(List<DynamicObject> dys, Long eventId, Map<String, TimelineEntityModifyInfo> modifyInfoMap) {
        try {
            ArrayList<DynamicObject> logDyList = Lists.newArrayListWithExpectedSize(dys.size());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hbp_timelinelog");
            Date now = TimeServiceHelper.now();
            // Every row is logged under this first object's entity number, so a mixed list would
            // be logged under one entity.
            String entityNumber = dys.get(0).getDataEntityType().getName();
            TimelineEntityConf entityConfig = TimelineService.getInstance().getEntityConfig(entityNumber);
            for (DynamicObject dy : dys) {
                // String.valueOf of the primary key matches the pkValObj.toString() keys written
                // by buildModifyContent; a pk of another type with the same text still matches.
                TimelineEntityModifyInfo entityModifyInfo = modifyInfoMap.get(String.valueOf(dy.getPkValue()));
                //如果修改内容为空，则不生成日志。
                if (entityModifyInfo == null || entityModifyInfo.isEmpty()) {
                    continue;
                }
                DynamicObject logDy = new DynamicObject(dataEntityType);
                logDy.set("username", RequestContext.get().getUserName());
                logDy.set("userid", RequestContext.get().getCurrUserId());
                logDy.set("opname", entityModifyInfo.getOperationKey());
                logDy.set("opdesc", "");
                logDy.set("opdate", now);
                logDy.set("entitynumber", entityNumber);
                logDy.set("opobjid", dy.getPkValue());
                // The logic key set comes from the entity's timeline config and is rendered as a
                // comma-joined string by getLogicKeyValue.
                logDy.set("oplogickey", getLogicKeyValue(dy, entityConfig.getLogicKey()));
                logDy.set("eventid", eventId);
                // The whole change tree, including nested entry rows and their fields, is stored
                // as a single JSON string.
                logDy.set("modifycontent", SerializationUtils.toJsonString(entityModifyInfo));
                logDyList.add(logDy);
            }
            // All rows go to the log store in one batched insert after the loop, so a failure
            // while building any row means none are inserted.
            LogORM logORM = LogORM.create();
            logORM.insert(logDyList);
        } catch (Exception exception) {
            LOG.error("batchInsertLog fail :", exception);
        }
    }

    /**
     * Concatenates each logic key's value followed by a comma, then drops the final character to
     * remove the trailing comma. Reference fields contribute their referenced object's id, and
     * other fields their string value. Example: keys number and org, with number "A01" and org
     * referencing id 100, give "A01,100". The order follows the set's iteration order.
     */
    private String getLogicKeyValue(DynamicObject dy, Set<String> logicKey) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : logicKey) {
            Object value = dy.get(key);
            if (value instanceof DynamicObject) {
                stringBuilder.append(((DynamicObject) value).getString("id")).append(",");
            } else {
                stringBuilder.append(dy.getString(key)).append(",");
            }
        }
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
    }

    /**
     * The map is keyed by each object's pk string and holds one change tree per object. The entity
     * type and its full field map are taken from dys[0], so all objects must share that type.
     * Primary keys are de-duplicated before loading, and each object's flag is delete, modify or
     * new.
     */
    public Map<String, TimelineEntityModifyInfo> buildModifyContent(String operationKey, DynamicObject[] dys) {
        Map<String, TimelineEntityModifyInfo> modifyInfoMap = Maps.newHashMapWithExpectedSize(16);
        List<Object> pks = Stream.of(dys).map(DataEntityBase::getPkValue).distinct().collect(Collectors.toList());
        DynamicObjectType dynamicObjectType = dys[0].getDynamicObjectType();
        String entityNumber = dynamicObjectType.getName();
        Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();

        Map<Object, DynamicObject> objectDynamicObjectMap;
        // Only the exact key "delete" selects delete mode; every other operation key is treated as
        // a save and split into new or modify below.
        boolean isDelete = "delete".equals(operationKey);
        if (isDelete) {
            // For deletes, the stored objects are loaded fully from the database so their existing
            // fields and entry rows can all be recorded as removed.
            objectDynamicObjectMap = Arrays.stream(BusinessDataServiceHelper.load(
                            pks.toArray(),
                            dynamicObjectType))
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> dy));
        } else {
            // Non-delete operations read the stored copies through the cache; objects not yet
            // stored simply have no entry in the returned map.
            objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(
                    pks.toArray(),
                    entityNumber);
        }
        for (DynamicObject newDy : dys) {
            Object pkValObj = newDy.getPkValue();
            String operationFlag;
            if (isDelete) {
                operationFlag = "delete";
            } else {
                // An object marked as coming from the database is an update of a stored record;
                // anything else is treated as newly created.
                operationFlag = newDy.getDataEntityState().getFromDatabase() ? "modify" : "new";
            }
            // oldDy is null when no stored copy was found, which is the normal case for new
            // objects.
            DynamicObject oldDy = objectDynamicObjectMap.get(pkValObj);
            TimelineEntityModifyInfo info = buildEntityContent(newDy, oldDy, operationFlag, allFields);
            // If dys holds two objects with the same pk, the later one's change tree replaces the
            // earlier one.
            modifyInfoMap.put(pkValObj.toString(), info);
        }
        return modifyInfoMap;
    }

    /**
     * Builds one object's change tree. It first records main fields through handleMainEntity and
     * then walks each entry collection of the entity. It matches current rows to stored rows by
     * primary key and adds one child per changed row under the lower-cased collection name. Rows
     * are new when no stored row matches, modified when one does, and deleted when a stored row
     * has no current counterpart.
     */
    private TimelineEntityModifyInfo buildEntityContent(DynamicObject newDy, DynamicObject oldDy, String operationFlag, Map<String, IDataEntityProperty> allFields) {
        TimelineEntityModifyInfo mainModifyInfo = new TimelineEntityModifyInfo();
        mainModifyInfo.setKeyID(newDy.getPkValue().toString());
        mainModifyInfo.setOperationKey(operationFlag);
        mainModifyInfo.setFlag(operationFlag);
        //主体字段处理
        handleMainEntity(newDy, oldDy, operationFlag, allFields, mainModifyInfo);

        //处理分录字段变化，删除时取数据库中的分录
        List<ICollectionProperty> subEntryPropertyList =
                "delete".equals(operationFlag) ?
                        oldDy.getDataEntityType().getProperties().getCollectionProperties(false) :
                        newDy.getDataEntityType().getProperties().getCollectionProperties(false);
        for (ICollectionProperty subEntryProperty : subEntryPropertyList) {
            // Locale-string collections and collections whose item type has no alias are skipped,
            // so only stored entry tables are compared.
            if (subEntryProperty instanceof DynamicLocaleProperty || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            // 处理分录中的MulBasedataField表
            if (subEntryProperty instanceof MulBasedataProp) {
                // Multi-select reference collections are recorded as a single field on the parent,
                // not as child rows.
                handleMulBasedata(newDy, oldDy, operationFlag, mainModifyInfo, subEntryProperty);
                continue;
            }
            String subEntryName = subEntryProperty.getName().toLowerCase();
            // 处理删除的操作分录
            if ("delete".equals(operationFlag)) {
                DynamicObjectCollection oldSubObjs = (DynamicObjectCollection) subEntryProperty.getValueFast(oldDy);
                // A delete walks every stored row, and this counter supplies the zero-based
                // position used for the caption when a row has no sequence value.
                AtomicInteger atomicInteger = new AtomicInteger();
                Optional.ofNullable(oldSubObjs).map(Collection::stream).orElseGet(
                        Stream::empty).forEach(oldSubObj -> {
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag,
                            false, true, allFields,
                            subEntryProperty,
                            atomicInteger.getAndIncrement(),
                            null,
                            oldSubObj,
                            subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                });
                // A delete has no current rows to compare, so it goes straight to the next
                // collection.
                continue;
            }
            //新增/修改分录
            DynamicObjectCollection subObjs = (DynamicObjectCollection) subEntryProperty.getValueFast(newDy);
            DynamicObjectCollection oldSubObjs = oldDy == null ? null : (DynamicObjectCollection) subEntryProperty.getValueFast(oldDy);
            for (int index = 0; subObjs != null && index < subObjs.size(); index++) {
                DynamicObject subObj = subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                // Rows without a primary key cannot be matched to stored rows and produce no log
                // entry.
                if (subObjPkValue != null) {
                    // The stored row with an equal primary key is found by a linear scan; when
                    // none is found, the row is passed to buildSubEntry as new.
                    Optional<DynamicObject> optional = Optional.ofNullable(oldSubObjs).map(Collection::stream).orElseGet(Stream::empty).filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst();
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag,
                            !optional.isPresent(),
                            false, allFields,
                            subEntryProperty,
                            index,
                            subObj,
                            optional.orElse(null),
                            subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
            //删除分录
            if ("modify".equals(operationFlag) && oldSubObjs != null) {
                List<DynamicObject> deletedSubObjs =
                        oldSubObjs.stream()
                                .filter(s -> {
                                    assert subObjs != null;
                                    return subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue()));
                                }).collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    // The removed row's position in the stored collection is used, so its fallback
                    // caption reflects where it used to be.
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag, false, true, allFields,
                            subEntryProperty,
                            oldSubObjs.indexOf(deletedSubObj),
                            null,
                            deletedSubObj,
                            subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        mainModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }
        return mainModifyInfo;
    }

    /**
     * Renders the old and new selections as comma-joined display strings and records a field keyed
     * by the collection name. A delete records old value to null, and new records null to the new
     * value, each only when the string is not blank. On modify, a change is recorded when the
     * strings differ and at least one is non-blank. Example: old "A,B" and new "A" are recorded,
     * while both empty record nothing.
     */
    private void handleMulBasedata(DynamicObject mainObj, DynamicObject oldMainObj, String operationFlag, TimelineEntityModifyInfo mainModifyInfo, ICollectionProperty subEntryProperty) {
        // 获取分录中的MulBasedataField表字段
        if (subEntryProperty == null) {
            return;
        }
        MulBasedataProp mulbdProp = (MulBasedataProp) subEntryProperty;
        String value;
        if ("delete".equals(operationFlag)) {
            // A missing object is treated as an empty selection, which renders as an empty string
            // and is therefore not recorded.
            DynamicObjectCollection mulSelObjs = oldMainObj == null ? new DynamicObjectCollection() : (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj);
            value = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(value)) {
                TimelineFieldModifyInfo
                        fieldModifyInfo =
                        new TimelineFieldModifyInfo(value, null, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else if ("new".equals(operationFlag)) {
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection() : (DynamicObjectCollection) subEntryProperty.getValueFast(mainObj);
            value = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            if (!StringUtils.isBlank(value)) {
                TimelineFieldModifyInfo
                        fieldModifyInfo =
                        new TimelineFieldModifyInfo(null, value, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        } else {
            DynamicObjectCollection mulSelObjs = mainObj == null ? new DynamicObjectCollection() : (DynamicObjectCollection) subEntryProperty.getValueFast(mainObj);
            value = getMulBasedataPropValue(mulSelObjs, mulbdProp);
            DynamicObjectCollection mulSelObjsOld = oldMainObj == null ? new DynamicObjectCollection() : (DynamicObjectCollection) subEntryProperty.getValueFast(oldMainObj);
            String valueOld = getMulBasedataPropValue(mulSelObjsOld, mulbdProp);
            // Both sides are compared as whole joined strings, so the same selections in a
            // different order count as a change.
            if (!StringUtils.isBlank(value) && !value.equals(valueOld) || (!StringUtils.isBlank(valueOld) && !valueOld.equals(value))) {
                TimelineFieldModifyInfo
                        fieldModifyInfo =
                        new TimelineFieldModifyInfo(valueOld, value, subEntryProperty.getDisplayName().toString());
                mainModifyInfo.addField(subEntryProperty.getName(), fieldModifyInfo);
            }
        }
    }

    /**
     * Chooses which main fields to compare. A delete compares every monitored field of the stored
     * object against nothing, and new compares every monitored field of the new object. Modify
     * compares only the fields the business layer marked as changed. buildTimeLineFieldModifyInfo
     * then records only fields whose values actually differ.
     */
    private void handleMainEntity(DynamicObject newDy, DynamicObject oldDy, String operationFlag, Map<String, IDataEntityProperty> allFields, TimelineEntityModifyInfo mainModifyInfo) {
        List<IDataEntityProperty> mainDirtyProps = new ArrayList<>();
        if ("delete".equals(operationFlag)) {//删除操作
            parseDirtyProp(oldDy, allFields, mainDirtyProps, false);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp, mainModifyInfo));
        } else if ("new".equals(operationFlag)) {//新增操作
            parseDirtyProp(newDy, allFields, mainDirtyProps, false);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        } else {//修改操作
            parseDirtyProp(newDy, allFields, mainDirtyProps, true);
            mainDirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, mainModifyInfo));
        }
    }

    /**
     * Builds one entry row's change node, or returns null when neither row has a primary key or a
     * type; callers skip null results. The caption is the collection's display name plus the row's
     * sequence value, or its one-based position when it has none. The row's own fields come from
     * handleEntryEntity, and nested collections are recursed through handleSubEntity with
     * parentPropertyPath extended.
     */
    private TimelineEntityModifyInfo buildSubEntry(
            String operationFlag,
            boolean isNewRow,
            boolean isDeleteRow,
            Map<String, IDataEntityProperty> allFields,
            ICollectionProperty collectionProperty,
            int indexOfEntry,
            DynamicObject newEntryDy,
            DynamicObject oldEntryDy,
            String parentPropertyPath) {
        /*
        分为几种情况：新增分录“新增分录操作集合”、删除分录"删除分录操作集合"、主子结构分录中间分录
        主子结构分录中间分录里存在3种情况的分录：即新增的分录、删除的分录和属性值有变化的分录
        此处通过isNewRow、isDeleteRow来区分3种不同的情况
        */
        Object newRowPkValue = newEntryDy != null ? newEntryDy.getPkValue() : null;
        // The current row's primary key is preferred, and a deleted row falls back to its stored
        // key, so the node id is always taken from whichever row exists.
        Object oldRowPkValue = oldEntryDy != null ? oldEntryDy.getPkValue() : null;
        String pkValueOldStr = oldRowPkValue != null ? oldRowPkValue.toString() : null;
        String pkValueNewStr = newRowPkValue != null ? newRowPkValue.toString() : pkValueOldStr;
        if (StringUtils.isBlank(pkValueNewStr)) {
            return null;
        }

        DynamicObjectType dynamicObjectType = oldEntryDy != null ? oldEntryDy.getDynamicObjectType() : null;
        // The current row's type is preferred and the stored row's type is the fallback, so a
        // removed row still has a type to walk.
        DynamicObjectType subObjectType = newEntryDy != null ? newEntryDy.getDynamicObjectType() : dynamicObjectType;
        if (null == subObjectType) {
            return null;
        }

        // The default position is one-based, so index 2 becomes "3".
        String seqStr = "" + (indexOfEntry + 1);
        if (subObjectType instanceof IEntryType) {
            IDataEntityProperty entrySeq = ((IEntryType) subObjectType).getSeqProperty();// 尝试查找该单据的分录序号字段
            if (entrySeq != null) {
                try {
                    // The sequence is read from the current row, or from the stored row when there
                    // is no current one. If reading fails, the error is logged and the positional
                    // default is kept.
                    Object seqVal = entrySeq.getValue(newEntryDy != null ? newEntryDy : oldEntryDy);
                    if (seqVal != null) {
                        seqStr = seqVal.toString();
                    }
                } catch (ORMArgInvalidException e) {
                    LOG.error(e.getMessage());
                }
            }
        }

        // Example: a collection shown as "Education" whose row has sequence 2 gives the caption
        // "Education.2".
        String caption = collectionProperty.getDisplayName().getLocaleValue() + "." + seqStr;
        TimelineEntityModifyInfo entityModifyInfo = new TimelineEntityModifyInfo(pkValueNewStr, caption);
        // The delete checks come first, so a removed row inside a new or modified parent is always
        // flagged delete. isNewRow only matters when the operation is not delete.
        if (isDeleteRow || "delete".equals(operationFlag)) {
            entityModifyInfo.setFlag("delete");
        } else if ("new".equals(operationFlag) || isNewRow) {
            entityModifyInfo.setFlag("new");
        } else {
            entityModifyInfo.setFlag("modify");
        }
        // 处理分录的数值字段
        handleEntryEntity(operationFlag, isDeleteRow, newEntryDy, oldEntryDy, entityModifyInfo, allFields);

        // On delete, nested collections are taken from the stored row's type, which matches the
        // rows that will be read.
        if ("delete".equals(operationFlag) && oldEntryDy != null) {
            subObjectType = oldEntryDy.getDynamicObjectType();
        }
        // 处理分录内部的子分录
        for (ICollectionProperty subEntryProperty : subObjectType.getProperties().getCollectionProperties(false)) {
            //只处理SubEntryEntity的项目
            if (subEntryProperty instanceof DynamicLocaleProperty || HRStringUtils.isEmpty(subEntryProperty.getItemType().getAlias())) {
                continue;
            }
            handleSubEntity(operationFlag, newEntryDy, oldEntryDy, parentPropertyPath, entityModifyInfo, allFields, subEntryProperty);
        }
        return entityModifyInfo;
    }


    /**
     * Handles one nested collection inside an entry row with the same rules as the top level,
     * except that each child's path is parentPropertyPath plus "." plus the collection name. On
     * delete, every stored nested row is logged, and the node is still flagged delete because the
     * operation is delete. On new or modify, current rows are matched to stored rows by primary
     * key, and stored rows left unmatched are logged as removed.
     */
    private void handleSubEntity(String operationFlag, DynamicObject newDy, DynamicObject oldDy, String parentPropertyPath, TimelineEntityModifyInfo entityModifyInfo, Map<String, IDataEntityProperty> allFields, ICollectionProperty subEntryProperty) {
        String subEntryName = subEntryProperty.getName().toLowerCase();
        // 获取分录中的MulBasedataField表字段
        if (subEntryProperty instanceof MulBasedataProp) {
            handleMulBasedata(newDy, oldDy, operationFlag, entityModifyInfo, subEntryProperty);
        } else if ("delete".equals(operationFlag)) {
            // 处理删除的操作分录
            DynamicObjectCollection oldSubObjs = oldDy != null ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldDy) : null;
            if (oldSubObjs != null) {
                for (int index = 0; index < oldSubObjs.size(); index++) {
                    DynamicObject oldSubObj = oldSubObjs.get(index);
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag,
                            false,
                            false, allFields,
                            subEntryProperty,
                            index,
                            null,
                            oldSubObj,
                            parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        } else {
            //新增/修改的操作分录
            DynamicObjectCollection subObjs = newDy == null ? new DynamicObjectCollection() : (DynamicObjectCollection) subEntryProperty.getValueFast(newDy);
            DynamicObjectCollection oldSubObjs = oldDy != null ? (DynamicObjectCollection) subEntryProperty.getValueFast(oldDy) : null;
            for (int index = 0; index < subObjs.size(); index++) {
                DynamicObject subObj = subObjs.get(index);
                Object subObjPkValue = subObj.getPkValue();
                if (subObjPkValue != null) {
                    DynamicObject oldSubObj = null;
                    // A nested row is new when no stored collection exists or no stored row has
                    // the same primary key.
                    boolean isSubObjNewRow = oldSubObjs == null || oldSubObjs.stream().noneMatch(y -> y.getPkValue().equals(subObjPkValue));
                    if (!isSubObjNewRow) {
                        oldSubObj = oldSubObjs.stream().filter(o -> o.getPkValue().equals(subObjPkValue)).findFirst().orElse(null);
                    }
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag,
                            isSubObjNewRow,
                            false,
                            allFields,
                            subEntryProperty,
                            index,
                            subObj,
                            oldSubObj,
                            parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
            // 处理存在于数据库，不存在于现在内存中的数据
            if (!"new".equals(operationFlag) && oldSubObjs != null) {
                List<DynamicObject> deletedSubObjs =
                        oldSubObjs.stream()
                                .filter(s -> subObjs.stream().noneMatch(y -> y.getPkValue().equals(s.getPkValue())))
                                .collect(Collectors.toList());
                for (DynamicObject deletedSubObj : deletedSubObjs) {
                    TimelineEntityModifyInfo subModifyInfo = buildSubEntry(operationFlag,
                            false,
                            true, allFields,
                            subEntryProperty,
                            oldSubObjs.indexOf(deletedSubObj),
                            null,
                            deletedSubObj,
                            parentPropertyPath + "." + subEntryProperty.getName());
                    if (subModifyInfo != null && !subModifyInfo.isEmpty()) {
                        entityModifyInfo.addChild(subEntryName, subModifyInfo);
                    }
                }
            }
        }
    }

    /**
     * Chooses the fields to compare for one entry row. A delete or a row removed from a modified
     * parent lists every monitored field of the stored row. A new operation lists every monitored
     * field of the new row. Otherwise only the row's changed fields are listed, because a removed
     * row carries no change state of its own. On modify, newDy is null for removed rows, which
     * buildTimeLineFieldModifyInfo treats as having no new value.
     */
    private void handleEntryEntity(
            String operationFlag,
            boolean isDeleteRow,
            DynamicObject newDy,
            DynamicObject oldDy,
            TimelineEntityModifyInfo entityModifyInfo,
            Map<String, IDataEntityProperty> allFields) {
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        if ("delete".equals(operationFlag)) {
            parseDirtyProp(oldDy, allFields, dirtyProps, false);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(null, oldDy, mainDirtyProp, entityModifyInfo));
        } else if ("new".equals(operationFlag)) {
            parseDirtyProp(newDy, allFields, dirtyProps, false);
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, entityModifyInfo));
        } else {
            if (isDeleteRow) {
                parseDirtyProp(oldDy, allFields, dirtyProps, false);
            } else {
                parseDirtyProp(newDy, allFields, dirtyProps, true);
            }
            dirtyProps.forEach(mainDirtyProp -> buildTimeLineFieldModifyInfo(newDy, oldDy, mainDirtyProp, entityModifyInfo));
        }
    }

    /**
     * Converts a field to a display string. Handled simple fields are formatted through
     * getFieldHandle, other simple fields use the raw string, and reference-like complex fields go
     * through getComplexProp. Any other property kind yields null. If formatting throws, the error
     * is logged and the raw string value is returned instead.
     */
    private String getPropertyValue(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        try {
            if (dynamicProperty instanceof DynamicSimpleProperty) {
                if (dynamicProperty instanceof IFieldHandle) {
                    return getFieldHandle(dynamicObject, dynamicProperty);
                } else {
                    return dynamicObject.getString(dynamicProperty.getName());
                }

            } else if (dynamicProperty instanceof DynamicComplexProperty) {
                return getComplexProp(dynamicObject, dynamicProperty);
            }
            return null;
        } catch (Exception exception) {
            LOG.error("getPropertyValue fail :", exception);
            return dynamicObject.getString(dynamicProperty.getName());
        }
    }

    /**
     * Flex fields are shown as the aliases of their display values joined by "; ", skipping blank
     * aliases, so aliases "A" and "B" give "A; B". Other complex fields show the referenced
     * object's "name", or an empty string when nothing is referenced.
     */
    private String getComplexProp(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        if (dynamicProperty instanceof FlexProp) {
            List<Map<String, Object>> flexValues = (List) FlexValueFormatUtils.getListDisplayValue(dynamicObject, (FlexProp) dynamicProperty, ((FlexProp) dynamicProperty).getBasePropertyKey());
            List<String> displayValues = new ArrayList<>();
            for (Map<String, Object> item : flexValues) {
                String alias = (String) item.get("alias");
                if (StringUtils.isNotBlank(alias)) {
                    displayValues.add(alias);
                }
            }
            return String.join("; ", displayValues);
        } else {
            DynamicObject refDy = dynamicObject.getDynamicObject(dynamicProperty);
            return Optional.ofNullable(refDy).map(s -> s.getString("name")).orElse("");
        }
    }

    /**
     * Time fields return their display value directly. Other handled fields build a list column
     * descriptor for the property, set format type 2 and read the value through it. When that
     * value is an array, a date-time column with a Date in slot 1 is formatted with
     * HRDateTimeUtils; otherwise slot 0 is used. Any other value is returned as its string form.
     */
    private String getFieldHandle(DynamicObject dynamicObject, IDataEntityProperty dynamicProperty) {
        // 特殊处理TimeProp，直接取其显示值
        if (dynamicProperty instanceof TimeProp) {
            TimeProp timeProp = (TimeProp) dynamicProperty;
            Object timePropObj = timeProp.getBasePropDisplayValue(dynamicObject);
            return timePropObj != null ? timePropObj.toString() : null;
        }
        IFieldHandle fldHandle = (IFieldHandle) dynamicProperty;
        ListField listField = new ListField(dynamicProperty.getName());
        listField.setSrcFieldProp(dynamicProperty);
        listField.setFieldProp(dynamicProperty);
        AbstractColumnDesc listColumnDesc = fldHandle.getListColumnDesc(listField);
        listColumnDesc.setFormaType(2);
        Object valueObj = listColumnDesc.getValue(dynamicObject);
        if (valueObj instanceof Object[]) {
            Object[] val = (Object[]) valueObj;
            if (listColumnDesc instanceof DateTimeColumnDesc && val[1] instanceof Date) {
                return HRDateTimeUtils.format((Date) val[1]);
            }
            if (val.length > 0) {
                Object firstValue = val[0];
                return firstValue != null ? firstValue.toString() : null;
            }
        }
        return valueObj != null ? valueObj.toString() : null;
    }

    /**
     * Joins the display property of every selected reference with commas, skipping null and blank
     * values. Example: values "HR", null and "IT" give "HR,IT". A null or empty selection, or a
     * null property, gives an empty string, which the callers treat as nothing selected.
     */
    private String getMulBasedataPropValue(DynamicObjectCollection mulSelObjs, MulBasedataProp mulbdProp) {
        if (mulSelObjs == null || mulSelObjs.size() == 0 || mulbdProp == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject mulSelObj : mulSelObjs) {
            IComplexProperty refBaseProp = mulbdProp.getRefBaseProp();
            DynamicObject refBaseObj = (DynamicObject) refBaseProp.getValue(mulSelObj);
            Object displayPropObj = refBaseObj.get(mulbdProp.getDisplayProp());
            if (displayPropObj == null) {
                continue;
            }
            String value = displayPropObj.toString();
            if (!StringUtils.isBlank(value)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(value);
            }
        }
        return sb.toString();
    }

    // 字段的变更记录
    private void buildTimeLineFieldModifyInfo(
            DynamicObject newDy,
            DynamicObject oldDy,
            IDataEntityProperty property,
            TimelineEntityModifyInfo mainModifyInfo) {
        // Falls back to the internal property name when the field has no display name.
        LocaleString name = property.getDisplayName();
        String displayName;
        if (name != null) {
            displayName = name.toString();
        } else {
            displayName = property.getName();
        }
        // A null row leaves its value null, so deletes record an old value with no new value, and
        // new objects without a stored copy record a new value with no old value.
        String newValue = null;
        if (newDy != null) {
            newValue = getPropertyValue(newDy, property);
        }
        String oldValue = null;
        if (oldDy != null) {
            oldValue = getPropertyValue(oldDy, property);
        }
        // Both values are desensitized for the current language before storage, while the
        // comparison below uses the raw values, so masking never hides or creates a change.
        Object desensitizeNewValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "FORM", newDy, newValue);
        Object desensitizeOldValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(), "FORM", newDy, oldValue);

        // Only differing values are recorded; for example, "Sales" against "Sales" adds nothing,
        // while null against "Sales" adds a field.
        if (!HRStringUtils.equals(newValue, oldValue)) {
            mainModifyInfo.addField(property.getName(), new TimelineFieldModifyInfo(desensitizeOldValue, desensitizeNewValue, displayName));
        }
    }

    /**
     * 通过单据体的脏字段标识获得脏字段
     */
    private void parseDirtyProp(
            DynamicObject obj,
            Map<String, IDataEntityProperty> allFields,
            List<IDataEntityProperty> dirtyProps,
            boolean isUpdate) {
        // On update, the fields reported as changed are kept unless they are creator or
        // creation-date fields, have no alias, or are encrypted simple fields. Otherwise every
        // monitored field of the object is taken. Results are appended to dirtyProps, which is
        // then ordered by property ordinal so logged fields follow declaration order.
        if (isUpdate) {
            // 得到脏字段属性，每个字段有各自的实体属性，
            List<IDataEntityProperty> dirtyStateProps = parseDirtyPropByState(obj);
            // With no changed fields the list stays empty and no field changes are recorded for
            // this object or row.
            if (dirtyStateProps.size() == 0) {
                return;
            }
            // 取出属性和日志字段监控的交集
            for (IDataEntityProperty dirtyStateProp : dirtyStateProps) {
                if ((!(dirtyStateProp instanceof CreaterProp)) && (!(dirtyStateProp instanceof CreateDateProp))
                        && (!HRStringUtils.isEmpty(dirtyStateProp.getAlias()))
                        && (!(dirtyStateProp instanceof ISimpleProperty) || !((ISimpleProperty) dirtyStateProp).isEncrypt())) {
                    dirtyProps.add(dirtyStateProp);
                }
            }
        } else {
            // 新增/删除操作监控所有属性
            List<IDataEntityProperty> monitorProps = parseDirtyPropByMonitor(obj, allFields);
            dirtyProps.addAll(monitorProps);
        }
        // The sort runs over the whole list, including anything the caller put in it before the
        // call.
        dirtyProps.sort(Comparator.comparingInt(IDataEntityProperty::getOrdinal));
    }

    /**
     * 返回实际需要监控的脏字段（有可能多选基础资料的字段和单选基础资料字段不做区分
     */
    private List<IDataEntityProperty> parseDirtyPropByMonitor(
            DynamicObject obj,
            Map<String, IDataEntityProperty> allFields) {
        // allFields covers the whole entity, both main fields and entry fields, so each key is
        // looked up in this object's own property collection. Only fields belonging to this level
        // are returned. The same exclusions as for updates apply, and an empty or null field map
        // gives an empty list.
        List<IDataEntityProperty> dirtyProps = new ArrayList<>(10);
        if (allFields == null || allFields.size() == 0) {
            return dirtyProps;
        }
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : allFields.entrySet()) {
            IDataEntityProperty property = propertyEntry.getValue();
            if ((property instanceof CreaterProp) || (property instanceof CreateDateProp)
                    || (HRStringUtils.isEmpty(property.getAlias()))
                    || ((property instanceof ISimpleProperty) && ((ISimpleProperty) property).isEncrypt())) {
                continue;
            }
            // Keys that belong to another level, such as fields of a different entry table, have
            // no property here and are skipped.
            IDataEntityProperty prop = properties.get(propertyEntry.getKey());
            if (prop == null) {
                continue;
            }
            dirtyProps.add(prop);
        }
        return dirtyProps;
    }

    /**
     * 返回脏字段（有可能多选基础资料的字段和单选基础资料字段不做区分
     */
    private List<IDataEntityProperty> parseDirtyPropByState(DynamicObject obj) {
        // Collects the properties the business layer marked as changed on this object. A
        // primary-key property whose name ends in "_id" is replaced by the sibling property named
        // without that suffix, so a change to "org_id" is reported as "org". If no such sibling
        // exists, the id property itself is kept.
        List<IDataEntityProperty> dirtyProps = new ArrayList<>();
        for (IDataEntityProperty property : obj.getDataEntityState().getBizChangedProperties()) {
            IDataEntityProperty realProperty = property;
            if ((property instanceof PKFieldProp) && (property.getName().endsWith("_id"))) {
                // Removes the three-character "_id" suffix to get the sibling property's name.
                String bdPropName = property.getName().substring(0, property.getName().length() - 3);
                // 将基础资料的主键字段映射回基础资料字段本身
                realProperty = property.getParent().getProperties().get(bdPropName);
                if (realProperty == null) {
                    realProperty = property;
                }
            }
            dirtyProps.add(realProperty);
        }
        return dirtyProps;
    }
}
