/*
 * Declares how audit and versioning fields are stamped onto a DynamicObject: creator and create
 * time, modifier and modify time, operate user and date, and the id and masterid of version
 * records. Per their contracts, setCreatorInfoNoReplace and setSimpleModifyInfo fill only empty
 * creation fields, while initCreatorInfo and the setSimpleNewInfo pair overwrite them. The ByTime
 * variants let the caller supply one shared Date instead of the current time.
 */
package kd.hr.hbp.business.application.common;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Both setMastId overloads are declared here, so callers choose single or batch id assignment by
 * argument type.
 */
public interface IDynamicObjectCommonService {
    /**
     * 设置实体创建信息-创建人、创建时间，如果本实体中已存在创建人/创建时间则不作操作
     *
     * @param dataObject 涉及实体数据
     */
    void setCreatorInfoNoReplace(DynamicObject dataObject);

    /**
     * 初始化创建人创建时间信息,忽略已有的值,替换为新的创建人创建时间
     *
     * @param dataObject 涉及实体数据
     */
    void initCreatorInfo(DynamicObject dataObject);

    /**
     * 设置修改时间、修改人，创建人、创建时间为空时一并补充
     *
     * @param dataObject 涉及实体数据(一般是字典)
     */
    void setSimpleModifyInfo(DynamicObject dataObject);

    /**
     * 设置各种修改信息，仅增加修改时间、修改人、创建时间、创建用户
     *
     * @param dataObject 涉及实体数据(一般是字典)
     */
    void setSimpleNewInfo(DynamicObject dataObject);

    /**
     * 设置各种修改信息，仅增加修改时间、修改人、创建时间、创建用户
     *
     * @param dataObject 涉及实体数据(一般是字典)
     * @param date       统一使用的时间
     */
    void setSimpleNewInfoByTime(DynamicObject dataObject, Date date);

    /**
     * 初始化单个多版本信息的MasterId
     *
     * @param dataObject 当前数据
     */
    void setMastId(DynamicObject dataObject);


    /**
     * 新增多版本时为他们设置相同的MasterId
     *
     * @param dataObjects 实体数据集合
     */
    void setMastId(DynamicObject[] dataObjects);

    /**
     * 设置操作时间、操作用户
     *
     * @param dataObject 涉及实体数据(一般是多版本)
     */
    void setSimpleOperateInfo(DynamicObject dataObject);

    /**
     * 设置操作时间、操作用户
     *
     * @param dataObject 涉及实体数据(一般是多版本)
     * @param date       统一使用的时间
     */
    void setSimpleOperateInfoByTime(DynamicObject dataObject, Date date);
}
