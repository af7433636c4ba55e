/*
 * Stamps audit and version fields onto a DynamicObject in place, taking the user from
 * RequestContext and the time from a fresh Date or a caller-supplied one. Every method returns
 * silently on null input. Apart from the operate-info pair and the iscurrentversion reads, a field
 * is written only after the entity type is checked for it. The creation-field methods differ only
 * in whether they fill nulls or overwrite. The setMastId pair generates missing ids through ORM
 * and copies each id to masterid.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.application.common.IDynamicObjectCommonService;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体通用操作
 */
@SdkPublic
public class DynamicObjectCommonService implements IDynamicObjectCommonService {
    /**
     * Volatile, so under the double-checked lock in getInstance a thread that sees a non-null
     * value also sees a fully built instance.
     */
    private static volatile DynamicObjectCommonService dynamicObjectCommonService = null;

    /**
     * 构造函数
     */
    public DynamicObjectCommonService() {
    }

    /**
     * 获取实例
     *
     * @return 该类的实例
     */
    public static DynamicObjectCommonService getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each creating one. The public constructor still allows
        // separate instances, which behave the same because the class has no instance state.
        if (dynamicObjectCommonService == null) {
            synchronized (DynamicObjectCommonService.class) {
                if (dynamicObjectCommonService == null) {
                    dynamicObjectCommonService = new DynamicObjectCommonService();
                }
            }
        }
        return dynamicObjectCommonService;
    }

    /**
     * 设置实体创建信息-创建人、创建时间，如果本实体中已存在创建人/创建时间则不作操作
     *
     * @param dataObject 涉及实体数据
     */
    public void setCreatorInfoNoReplace(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        Date now = new Date();

        // Types without a creator property are skipped, and any non-null creator is kept whatever
        // its value.
        if (dataObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            Object creator = dataObject.get("creator");
            if (creator == null) {
                // The current user id is written to both creator and creator_id.
                dataObject.set("creator", RequestContext.get().getCurrUserId());
                dataObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
            }
        }

        if (dataObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            Object createTime = dataObject.get("createtime");
            // Only a null createtime is filled: an object whose creator is set but whose
            // createtime is null gets just the time.
            if (createTime == null) {
                dataObject.set("createtime", now);
            }
        }
    }

    /**
     *
     * 初始化创建人创建时间信息,忽略已有的值,替换为新的创建人创建时间
     *
     * @param dataObject 涉及实体数据
     */
    public void initCreatorInfo(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        Date now = new Date();
        // Unlike setCreatorInfoNoReplace, existing createtime and creator values are overwritten
        // whenever the properties exist.
        if (dataObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            dataObject.set("createtime", now);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            dataObject.set("creator", RequestContext.get().getCurrUserId());
            dataObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 设置修改时间、修改人，创建人、创建时间为空时一并补充
     *
     * @param dataObject 涉及实体数据(一般是字典)
     */
    public void setSimpleModifyInfo(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        // The same Date goes to createtime (when it is empty) and to modifytime, so a new object
        // ends with equal times.
        Date now = new Date();

        if (dataObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            Object creator = dataObject.get("creator");
            if (creator == null) {
                dataObject.set("creator", RequestContext.get().getCurrUserId());
                dataObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
            }
        }

        if (dataObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            Object createTime = dataObject.get("createtime");
            if (createTime == null) {
                dataObject.set("createtime", now);
            }
        }

        // Modify fields are always overwritten when declared, while the creation fields above are
        // filled only when null.
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dataObject.set("modifytime", now);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dataObject.set("modifier", RequestContext.get().getCurrUserId());
            dataObject.set("modifier" + "_id", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 设置修改时间、修改人、创建时间、创建用户
     *
     * @param dataObject 涉及实体数据(一般是字典)
     */
    public void setSimpleNewInfo(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        // Same as initCreatorInfo plus the modifier fields; createtime and modifytime share one
        // Date.
        Date now = new Date();
        if (dataObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            dataObject.set("createtime", now);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            dataObject.set("creator", RequestContext.get().getCurrUserId());
            dataObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dataObject.set("modifytime", now);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dataObject.set("modifier", RequestContext.get().getCurrUserId());
            dataObject.set("modifier" + "_id", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 设置修改时间、修改人、创建时间、创建用户
     *
     * @param dataObject 涉及实体数据(一般是字典)
     * @param date       统一使用的时间
     */
    public void setSimpleNewInfoByTime(DynamicObject dataObject, Date date) {
        // The caller's date lets a batch of objects share one timestamp; a null date is passed
        // straight to set.
        if (dataObject == null) {
            return;
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("createtime")) {
            dataObject.set("createtime", date);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("creator")) {
            dataObject.set("creator", RequestContext.get().getCurrUserId());
            dataObject.set("creator" + "_id", RequestContext.get().getCurrUserId());
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifytime")) {
            dataObject.set("modifytime", date);
        }
        if (dataObject.getDynamicObjectType().getProperties().containsKey("modifier")) {
            dataObject.set("modifier", RequestContext.get().getCurrUserId());
            dataObject.set("modifier" + "_id", RequestContext.get().getCurrUserId());
        }
    }


    /**
     * 初始化单个多版本信息的MasterId
     *
     * @param dataObject 当前数据
     */
    @Override
    public void setMastId(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        // A true iscurrentversion leaves both id and masterid untouched.
        boolean isCurrentVersion = dataObject.getBoolean("iscurrentversion");
        //当前版本不初始化
        if (isCurrentVersion) {
            return;
        }
        // An id of null or 0 counts as unassigned, so a new one is generated under the entity's
        // name and written back before masterid is set.
        Long id = dataObject.getLong("id");
        if (id == null || id == 0L) {
            ORM orm = ORM.create();
            id = orm.genLongId(dataObject.getDataEntityType().getName());
            dataObject.set("id", id);
        }
        // masterid equals the object's own id, so an object with id 1001 ends with masterid 1001;
        // the id is still assigned when the type has no masterid.
        if (dataObject.getDataEntityType().getProperties().containsKey("masterid")) {
            dataObject.set("masterid", id);
        }
    }

    /**
     * 新增多版本时为他们设置相同的MasterId
     *
     * @param dataObjects 实体数据集合
     */
    public void setMastId(DynamicObject[] dataObjects) {
        // Returning early on an empty array also protects the dataObjects[0] read below.
        if (dataObjects == null || dataObjects.length == 0) {
            return;
        }
        // The entity name is taken from the first element only, and one id is generated per
        // element, skipped ones included, so ids[i] belongs to element i.
        String entityName = dataObjects[0].getDynamicObjectType().getName();
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds(entityName, dataObjects.length);
        for (int i = 0; i < dataObjects.length; i++) {
            DynamicObject dataObject = dataObjects[i];
            boolean isCurrentVersion = dataObject.getBoolean("iscurrentversion");
            if (isCurrentVersion) {
                continue;
            }
            // Unlike the single-object overload, an id is generated only when the type declares
            // masterid.
            if (dataObject.getDataEntityType().getProperties().containsKey("masterid")) {
                Long id = dataObject.getLong("id");
                if (id == null || id == 0L) {
                    id = ids[i];
                    dataObject.set("id", id);
                }
                // Elements with ids 0 and 500 end with ids[0] and 500 respectively as both id and
                // masterid.
                dataObject.set("masterid", id);
            }
        }
    }

    @Override
    public void setSimpleOperateInfo(DynamicObject dataObject) {
        if (dataObject == null) {
            return;
        }
        // No property check: operatedate and operateuser are set on every non-null object.
        dataObject.set("operatedate", new Date());
        dataObject.set("operateuser", RequestContext.get().getCurrUserId());
    }

    @Override
    public void setSimpleOperateInfoByTime(DynamicObject dataObject, Date date) {
        if (dataObject == null) {
            return;
        }
        // Same as setSimpleOperateInfo, but the caller's date lets several objects share one
        // operate time.
        dataObject.set("operatedate", date);
        dataObject.set("operateuser", RequestContext.get().getCurrUserId());
    }
}
