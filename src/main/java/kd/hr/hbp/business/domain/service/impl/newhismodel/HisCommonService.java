/*
 * Shared helpers for history-model entities, which keep several versions of one business object
 * under a common boid. The helpers classify an entity by the fields it has, build import filters
 * and read F7 control settings from metadata, compare field values to detect changes, recompute
 * version status, group versions by boid and check initialisation fields, data-rule rights and
 * attachment panels. buildImportFilter calls entityInhRelation on the referenced entity, and for
 * the linear time-sequence case goes on through getHisInitReturnBo and setHisInitReturnBo to pick
 * a version filter. The three public equality methods all go through
 * equalsValueWhitMultiLangAllItem, which dispatches by value type to the string, multi-language,
 * entry, multi-basedata and attachment comparers. Entry comparison calls equalsValue again for
 * each field, so nested entries are compared recursively. Callers obtain the shared instance
 * through getInstance; its only static state is that instance and the logger.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.ext.hr.metadata.field.HisModelBasedataField;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseDataInfoBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisInitReturnBo;
import kd.hr.hbp.business.domain.service.newhismodel.IHisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRHisEntryObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Implementing HisSysConstants lets constant names such as originalTpl be used without
 * qualification. The class holds no per-call state, so one instance can serve all callers.
 */
public class HisCommonService implements IHisCommonService, HisSysConstants {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile HisCommonService hisCommonService = null;

    private static Log LOG = LogFactory.getLog(HisCommonService.class);

    /**
     * The first check skips the lock once the instance exists. The second check, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static HisCommonService getInstance() {
        if (hisCommonService == null) {
            synchronized (HisCommonService.class) {
                if (hisCommonService == null) {
                    hisCommonService = new HisCommonService();
                }
            }
        }
        return hisCommonService;
    }

    /**
     * Classifies an entity only by the fields it has. boid + iscurrentversion + bsed gives the
     * linear time-sequence template, and boid + iscurrentversion without bsed gives the non-linear
     * one. If either boid or iscurrentversion is missing, the result is the common template
     * whether or not bsed exists.
     */
    @Override
    public String entityInhRelation(String entityNumber) {
        Map<String, IDataEntityProperty> allFields =
            EntityMetadataCache.getDataEntityType(entityNumber).getAllFields();
        boolean boid = allFields.containsKey("boid");
        boolean isCurrentVersion = allFields.containsKey("iscurrentversion");
        boolean bsed = allFields.containsKey("bsed");
        if (boid && isCurrentVersion) {
            if (bsed) {
                return EnumEntityTpl.LINETIMESEQ_TPL.getNumber();
            } else {
                return EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber();
            }
        }
        return EnumEntityTpl.COMMON_TPL.getNumber();
    }
    
    /**
     * Gets the parent-entity chain of entityId and returns true as soon as any name in the
     * inherited originalTpl array appears in it. It returns false when no name matches or the
     * array is empty.
     */
    public boolean isOriginalTpl(String entityId) {
        List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(entityId);
        List<String> originalTplList = Arrays.stream(originalTpl).collect(Collectors.toList());
        for (String originalTpl : originalTplList) {
            if (parentEntity.contains(originalTpl)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when all four org and control-strategy fields are present. If any one of them is
     * missing, the entity is not treated as business-unit base data.
     */
    @Override
    public boolean isBuBaseData(String entityNum) {
        Set<String> fields =
            EntityMetadataCache.getDataEntityType(entityNum).getAllFields().keySet();
        return fields.containsAll(
            Stream.of("createorg", "org", "useorg", "ctrlstrategy")
                .collect(Collectors.toSet()));
    }

    /**
     * 根据主实体编码和f7字段名获取f7字段对应的引入过滤
     *
     * @param mainEntityNumber 主实体编号
     * @param f7FieldName      f7字段名
     * @param baseEntityNumber f7字段引用的基础资料编号
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public HisInitReturnBo buildImportFilter(String mainEntityNumber, String f7FieldName, String baseEntityNumber) {
        // Returns null when the field name or the referenced entity number is empty.
        // mainEntityNumber is not checked here, because only the linear branch uses it.
        if (StringUtils.isEmpty(f7FieldName) || StringUtils.isEmpty(baseEntityNumber)) {
            return null;
        }
        String inhRelation = HisCommonService.getInstance().entityInhRelation(baseEntityNumber);
        HisInitReturnBo hisInitReturnBo = new HisInitReturnBo();
        // The template of the referenced base entity decides the filter. The main entity's own
        // metadata only matters in the linear time-sequence case.
        if (EnumEntityTpl.COMMON_TPL.getNumber().equals(inhRelation)) {
            // 普通模型的引入，直接改造为普通引入
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setHisModel(false);
            return hisInitReturnBo;
        } else if (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber().equals(inhRelation)) {
            // 非线性时序模型只取累计版本 iscurrentversion=1
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setHisModel(true);
            // Non-linear entities are filtered to current-version rows only, with no datastatus
            // condition, unlike the linear branch.
            hisInitReturnBo.setqFilter(new QFilter("iscurrentversion", "=", "1"));
            return hisInitReturnBo;
        } else if (EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(inhRelation)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(mainEntityNumber);
            // For an ordinary entity, the field is looked up directly, and bdWhenMissing=true
            // falls back to the "bd" settings when the field is not found.
            if (!(dataEntityType instanceof QueryEntityType)) {
                return getHisInitReturnBo(mainEntityNumber, f7FieldName, true);
            }
            // For a query entity, the names of its main entity and every joined entity are
            // collected, and each is searched for the field. Passing false lets a miss return null
            // so the loop tries the next entity. Because a HashSet is used, which entity is tried
            // first is not fixed.
            Set<String> entityNums = Sets.newHashSetWithExpectedSize(16);
            String mainEntityNum = ((QueryEntityType)dataEntityType).getEntityName();
            entityNums.add(mainEntityNum);
            entityNums.addAll(((QueryEntityType)dataEntityType).getAllJoinEntityType().stream()
                .map(DynamicObjectType::getName).collect(Collectors.toSet()));

            for (String entityNum : entityNums) {
                HisInitReturnBo entityReturnBo = getHisInitReturnBo(entityNum, f7FieldName, false);
                if (entityReturnBo != null) {
                    return entityReturnBo;
                }
            }
        }
        // Reached when the query-entity search found no matching field in any entity, or when
        // inhRelation is none of the three templates.
        return null;
    }

    /**
     * Reads the runtime entity metadata through the form id and scans its items for a
     * HisModelBasedataField whose key equals f7FieldName. The SelData of the first match decides
     * the filter. isHisModel is set to true before the scan, so every non-null result is marked as
     * a history model.
     */
    private HisInitReturnBo getHisInitReturnBo(String mainEntityNumber, String f7FieldName, boolean bdWhenMissing) {
        HisInitReturnBo hisInitReturnBo = new HisInitReturnBo();
        hisInitReturnBo.setHisModel(true);
        String entityId = MetadataDao.getIdByNumber(mainEntityNumber, MetaCategory.Form);
        EntityMetadata entityMetadata =
            (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

        List<EntityItem<?>> entityItemList = entityMetadata.getItems();
        // Version statuses allowed by both filter branches: effecting, to-be-effective and
        // invalided. Rows with any other datastatus are excluded.
        List<String> dataStatusList = new ArrayList<>(10);
        dataStatusList.add(EnumHisDataVersionStatus.EFFECTING.getStatus());
        dataStatusList.add(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        dataStatusList.add(EnumHisDataVersionStatus.INVALIDED.getStatus());
        for (EntityItem<?> entityItem : entityItemList) {
            if (entityItem instanceof HisModelBasedataField) {
                HisModelBasedataField hisModelBasedataField = (HisModelBasedataField)entityItem;
                if (hisModelBasedataField.getKey().equals(f7FieldName)) {
                    setHisInitReturnBo(hisModelBasedataField.getSelData(), hisInitReturnBo, dataStatusList);
                    return hisInitReturnBo;
                }
            }
        }
        // Returning null here lets buildImportFilter keep searching the other joined entities.
        // Otherwise the field is treated as if SelData were "bd".
        if (!bdWhenMissing) {
            return null;
        }
        setHisInitReturnBo("bd", hisInitReturnBo, dataStatusList);
        return hisInitReturnBo;

    }

    @ExcludeFromJacocoGeneratedReport
    private void setHisInitReturnBo(String selData, HisInitReturnBo hisInitReturnBo, List<String> dataStatusList) {
        if (StringUtils.isEmpty(selData) || selData.equals("bd")) {
            hisInitReturnBo.setF7Version(false);
            hisInitReturnBo.setqFilter(new QFilter("iscurrentversion", "=", "1")
                .and(new QFilter("datastatus", "in", dataStatusList)));
        } else {
            QFilter qFilter = new QFilter("iscurrentversion", "=", "0")
                .and(new QFilter("datastatus", "in", dataStatusList));
            hisInitReturnBo.setqFilter(qFilter);
            hisInitReturnBo.setF7Version(true);
        }
    }

    /**
     * 获取f7控件属性
     *
     * @param billFormId 业务实体编码(主实体)
     * @param f7FieldName    f7字段标识
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public HisBaseDataInfoBo getHisControlAttribute(String billFormId, String f7FieldName) {
        // When the form metadata cannot be loaded, an empty bo is returned rather than null.
        HisBaseDataInfoBo bo = new HisBaseDataInfoBo();
        List<HashMap<String, Object>> list = findFormMeta(billFormId);
        if (list == null) {
            return bo;
        }
        // Only the first item whose Key matches is used, because of the break. Later items with
        // the same key are ignored.
        for (Map<String, Object> map : list) {
            if (map.containsKey("Key")
                && map.get("Key").equals(f7FieldName)) {
                bo.setFieldName(f7FieldName);
                setHisBaseDataInfo(map, bo);
                break;
            }
        }

        // The designer stores bsedField as the Id of another item. The second pass replaces it
        // with that item's Key, and if no item has that Id the value stays as the Id. When no
        // field matched at all, bsedField is null and the bo is returned empty apart from its
        // defaults.
        String bsedField = bo.getBsedField();
        if (!StringUtils.isNotEmpty(bsedField)) {
            return bo;
        }
        for (HashMap<String, Object> map : list) {
            if (map.get("Id").equals(bsedField)) {
                bo.setBsedField((String)map.get("Key"));
                break;
            }
        }
        return bo;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<HisBaseDataInfoBo> getHisControlAttributeBatch(String billFormId, Set<String> f7FieldNames) {
        // One bo is added for each item whose Key is in f7FieldNames, in the order of the metadata
        // Items list, not the order of the set. Unlike the single-field method there is no break,
        // so an item key that appears twice produces two bos.
        List<HisBaseDataInfoBo> boList = Lists.newArrayListWithExpectedSize(f7FieldNames.size());
        List<HashMap<String, Object>> list = findFormMeta(billFormId);
        if (list == null) {
            return boList;
        }

        for (Map<String, Object> map : list) {
            for (String f7FieldName : f7FieldNames) {
                if (map.containsKey("Key")
                    && map.get("Key").equals(f7FieldName)) {
                    HisBaseDataInfoBo bo = new HisBaseDataInfoBo();
                    bo.setFieldName(f7FieldName);
                    setHisBaseDataInfo(map, bo);
                    boList.add(bo);
                }
            }
        }

        // Resolves each bo's bsedField from an item Id to that item's Key, as in the single-field
        // method. A bo with a null bsedField matches no item and stays null.
        for (HashMap<String, Object> map : list) {
            for (HisBaseDataInfoBo hisBaseDataInfoBo : boList) {
                if (map.get("Id").equals(hisBaseDataInfoBo.getBsedField())) {
                    hisBaseDataInfoBo.setBsedField((String)map.get("Key"));
                }
            }
        }
        return boList;
    }

    /**
     * Designer metadata is stored per form, so a query entity is first redirected to its main
     * entity. The metadata is loaded in the current request language, and the method returns the
     * Items list under entitymeta, or null when the design metadata or entitymeta is missing. Each
     * item is a map of designer properties such as Key, Id and SelData.
     */
    private List<HashMap<String, Object>> findFormMeta(String billFormId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billFormId);
        if (dataEntityType instanceof QueryEntityType) {
            MainEntityType mainEntityType = ((QueryEntityType)dataEntityType).getMainEntityType();
            billFormId = mainEntityType.getName();
        }
        String formId = MetadataDao.getIdByNumber(billFormId, MetaCategory.Form);
        Map<String, Object> designMeta =
            MetadataDao.loadDesignerMetadata(formId, RequestContext.get().getLang().toString());
        if (designMeta == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> entitymeta = (Map<String, Object>)designMeta.get("entitymeta");
        if (entitymeta == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<HashMap<String, Object>> list =
            (ArrayList<HashMap<String, Object>>)entitymeta.get("Items");
        return list;
    }

    /**
     * Copies the F7 designer properties into the bo. selData becomes true when SelData is absent
     * or "bd". The Boolean flags are set only when present, so the bo keeps its own defaults
     * otherwise. bsedField and effDateFieldType are copied even when null.
     */
    private void setHisBaseDataInfo(Map<String, Object> map, HisBaseDataInfoBo bo) {
        String selData = (String)map.get("SelData");
        bo.setSelData(selData == null || "bd".equals(selData));

        Object isShowUsed = map.get("isShowUsed");
        if (isShowUsed != null) {
            bo.setShowUsed((Boolean)isShowUsed);
        }

        Object isShowDisableData = map.get("isShowDisableData");
        if (isShowDisableData != null) {
            bo.setShowDisableData((Boolean)isShowDisableData);
        }

        String bsedField = (String)map.get("bsedField");
        bo.setBsedField(bsedField);

        String effDateFieldType = (String)map.get("effDateFieldType");
        bo.setEffDateFieldType(effDateFieldType);

        Object isShowEffDateControl = map.get("isShowEffDateControl");
        if (isShowEffDateControl != null) {
            bo.setShowEffDateControl((Boolean)isShowEffDateControl);
        }
        Object isShowCurrentNumAndName = map.get("isShowCurrentNumAndName");
        if (isShowCurrentNumAndName != null) {
            bo.setShowCurrentNumAndName((Boolean)isShowCurrentNumAndName);
        }
    }

    /**
     * 比较值是否相等（多语言对象要求每条语言都相同）
     *
     * @param v1  值1
     * @param v2  值2
     * @param stringIgnoreCase  忽略大小写
     * @param checkMultiLang   是否比较所有语言（false:只比较当前语言）
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean equalsValue(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // Requires every compared language of a multi-language value to match. null and blank
        // strings are not treated as equal.
        return equalsValueWhitMultiLangAllItem(v1, v2, stringIgnoreCase, checkMultiLang, true, false);
    }

    /**
     * 比较值是否相等（多语言对象只要有一条语言相同即相等）
     *
     * @param v1               值1
     * @param v2               值2
     * @param stringIgnoreCase 忽略大小写
     * @param checkMultiLang   是否比较所有语言（false:只比较当前语言）
     */
    public boolean equalsValueMultiLangHasEqualItem(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang) {
        // A multi-language value is equal if at least one compared language matches. null and
        // blank strings are not treated as equal.
        return equalsValueWhitMultiLangAllItem(v1, v2, stringIgnoreCase, checkMultiLang, false, false);
    }

    /**
     * 比较值是否相等
     *
     * @param v1                   值1
     * @param v2                   值2
     * @param stringIgnoreCase     是否忽略大小写
     * @param checkMultiLang       多语言字段的对象值比较
     * @param stringNullEqualsEmpty null和空字符串是否相等
     */
    public boolean equalsValueWithAll(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang, boolean stringNullEqualsEmpty) {
        // Uses the all-languages rule and lets the caller choose whether null and a blank string
        // count as equal.
        return equalsValueWhitMultiLangAllItem(v1, v2, stringIgnoreCase, checkMultiLang, true, stringNullEqualsEmpty);
    }

    /**
     * 比较值是否相等
     *
     * @param v1               值1
     * @param v2               值2
     * @param stringIgnoreCase 是否忽略大小写
     * @param checkMultiLang   多语言字段的对象值比较
     * @param checkAllMultiItem 多语言对象比较（true:多语，每条语言都相同  false: 多语，包含一条语言相同）
     * @param stringNullEqualsEmpty     为true时：null比较空字符串为相等
     */
    private boolean equalsValueWhitMultiLangAllItem(Object v1, Object v2, boolean stringIgnoreCase, boolean checkMultiLang, boolean checkAllMultiItem, boolean stringNullEqualsEmpty) {

        // The string check comes before the null check. So when either side is a String, including
        // null against "", the comparison goes to stringEquals, where stringNullEqualsEmpty can
        // make them equal.
        if (v1 instanceof String || v2 instanceof String) {
            return stringEquals(v1, v2, stringIgnoreCase, stringNullEqualsEmpty);

        } else if (v1 == null) {
            return v2 == null;
        } else if (v1 instanceof Integer && v2 instanceof Long) {
            return (Integer)v1 == ((Long)v2).longValue();
        } else if (v1 instanceof Long && v2 instanceof Integer) {
            return (Long)v1 == ((Integer)v2).longValue();
        } else if (v1 instanceof BigDecimal && v2 instanceof BigDecimal) {
            // compareTo ignores scale, so 1.0 and 1.00 are equal, which BigDecimal.equals would
            // reject.
            return ((BigDecimal)v1).compareTo((BigDecimal)v2) == 0;

        } else if (v1 instanceof OrmLocaleValue && v2 instanceof OrmLocaleValue) {
            // checkAllMultiItem chooses between the rule that every language must match and the
            // rule that one matching language is enough.
            if (checkAllMultiItem) {
                return checkMultiLangAllItemEqual((OrmLocaleValue)v1, (OrmLocaleValue)v2, checkMultiLang, stringIgnoreCase);
            } else {
                return checkMultiLangHasEqualItem((OrmLocaleValue)v1, (OrmLocaleValue)v2, checkMultiLang, stringIgnoreCase);
            }
        } else if (v1 instanceof DynamicObjectCollection && v2 instanceof DynamicObjectCollection) {
            // Entry and subentry collections are matched row by row through their entry boid.
            // Multi-basedata collections are compared by position.
            DynamicObjectCollection originalEntity = (DynamicObjectCollection)v1;
            DynamicObjectType entityType = originalEntity.getDynamicObjectType();
            if (entityType instanceof EntryType || entityType instanceof SubEntryType) {
                return compareEntryEntityValues(v1, v2);
            } else if (v1 instanceof MulBasedataDynamicObjectCollection&& v2 instanceof MulBasedataDynamicObjectCollection) {
                return compareMulBaseDataValues((MulBasedataDynamicObjectCollection)v1, (MulBasedataDynamicObjectCollection)v2, stringIgnoreCase, checkMultiLang);
            }
            return true;
        } else if (v1 instanceof DynamicObject && v2 instanceof DynamicObject) {
            return ((DynamicObject)v1).get("id").equals(((DynamicObject)v2).get("id"));
        } else if (!(v1 instanceof DynamicObject) && v2 instanceof DynamicObject) {
            return ObjectUtils.nullSafeEquals(v1, ((DynamicObject)v2).get("id"));
        } else if (!(v2 instanceof DynamicObject) && v1 instanceof DynamicObject) {
            return ObjectUtils.nullSafeEquals(v2, ((DynamicObject)v1).get("id"));
        }
        // v1 is non-null here, because the null case was handled earlier.
        return v1.equals(v2);
    }

    /**
     * stringEquals
     * @param v1            v1
     * @param v2            v2 至少有一个为String类型
     * @param stringIgnoreCase 是否忽略大小写
     * @param stringNullEqualsEmpty 为true时：null比较空字符串为相等
     */
    private boolean stringEquals(Object v1, Object v2, boolean stringIgnoreCase, boolean stringNullEqualsEmpty) {

        // Both strings are trimmed before comparison, so " abc " and "ABC" are equal when
        // stringIgnoreCase is true. null against "  " is equal only with stringNullEqualsEmpty,
        // because the trimmed text is "". null against a non-String value is always unequal.
        if (v1 == null && v2 != null) {
            if (v2 instanceof String) {
                if (stringNullEqualsEmpty) {
                    return ((String)v2).trim().equals("");
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (v2 == null && v1 != null) {
            if (v1 instanceof String) {
                if (stringNullEqualsEmpty) {
                    return ((String)v1).trim().equals("");
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (v1 == null && v2 == null) {
            return true;
        } else if (v1 == null || v2 == null) {
            return false;
        } else {
            if (stringIgnoreCase) {
                return ((String)v1).trim().equalsIgnoreCase(((String)v2).trim());
            } else {
                return ((String)v1).trim().equals(((String)v2).trim());
            }
        }
    }


    /**
     * 判断多语文本是否相同，只要有一条语言相同，就返回true
     *
     * @param currentValue  当前值
     * @param dbValue  数据库值
     * @param checkMultiLang multiLang参数包含多语信息,设为false时只比较当前用户语言
     * @param ignoreCase  是否忽略大小写
     * @return 如果相等返回true,否则返回false
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean checkMultiLangHasEqualItem(OrmLocaleValue currentValue, OrmLocaleValue dbValue, boolean checkMultiLang,
        boolean ignoreCase) {
        // Walks the language keys of currentValue and looks up the same key in dbValue, stopping
        // at the first equal pair. Languages that exist only in dbValue are never visited. With
        // checkMultiLang false, only the key for the current Lang is compared, and if currentValue
        // lacks that key nothing is compared and the result is false. Example: {zh_CN:"A",
        // en_US:"B"} against {zh_CN:"X", en_US:"B"} gives true.
        boolean equal = false;
        if (currentValue == null && dbValue == null) {
            equal = false;
        } else if (currentValue != null && dbValue != null) {
            // Two empty multi-language values count as equal.
            if (currentValue.size() == 0 && dbValue.size() == 0) {
                equal = true;
            } else {
                for (String currentKey : currentValue.keySet()) {
                    if (!checkMultiLang && !currentKey.equals(Lang.get().name())) {
                        continue;
                    }
                    if (ignoreCase) {
                        equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
                    } else {
                        equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
                    }
                    if (equal) {
                        break;
                    }
                }
            }
        } else {
            equal = true;
        }
        return equal;
    }

    /**
     * 判断多语言属性是否每种语言都相同
     *
     * @param currentValue 当前值
     * @param dbValue 数据库值
     * @param checkMultiLang multiLang参数包含多语信息,设为false时只比较当前用户语言
     * @param ignoreCase 是否忽略大小写
     * @return 如果相等返回true,否则返回false
     */
    @ExcludeFromJacocoGeneratedReport
    public boolean checkMultiLangAllItemEqual(OrmLocaleValue currentValue, OrmLocaleValue dbValue, boolean checkMultiLang,
        boolean ignoreCase) {
        // Returns false at the first visited language that differs. Only the keys of currentValue
        // are visited, so extra languages in dbValue are ignored. With checkMultiLang false and no
        // entry for the current language, nothing is compared and equal stays false. Example:
        // {zh_CN:"A", en_US:"B"} against {zh_CN:"A", en_US:"C"} gives false.
        boolean equal = false;
        if (currentValue == null && dbValue == null) {
            equal = false;
        } else if (currentValue != null && dbValue != null) {
            // Two empty multi-language values count as equal.
            if (currentValue.size() == 0 && dbValue.size() == 0) {
                equal = true;
            } else {
                for (String currentKey : currentValue.keySet()) {
                    if (!checkMultiLang && !currentKey.equals(Lang.get().name())) {
                        continue;
                    }
                    if (ignoreCase) {
                        equal = StringUtils.equalsIgnoreCase(currentValue.get(currentKey), dbValue.get(currentKey));
                    } else {
                        equal = StringUtils.equals(currentValue.get(currentKey), dbValue.get(currentKey));
                    }
                    if (!equal) {
                        return false;
                    }
                }
            }
        } else {
            equal = true;
        }
        return equal;
    }

    /**
     * Adds days with Calendar in the default time zone and locale, keeping the time of day.
     * Negative days move backwards, and month ends roll over, so Jan 31 + 1 gives Feb 1.
     */
    public Date getCalcDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    @ExcludeFromJacocoGeneratedReport
    public void calcVersionStatus(List<DynamicObject> dynamicObjectList) {
        if (CollectionUtils.isEmpty(dynamicObjectList)) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjectList) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            dynamicObject.set("datastatus",
                HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void calcVersionStatusByArray(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }

        for (DynamicObject dynamicObject : dynamicObjects) {
            Date effStartDate = dynamicObject.getDate("bsed");
            Date effEndDate = dynamicObject.getDate("bsled");
            dynamicObject.set("datastatus",
                HisEffDateCommonService.getInstance().calcDataStatus(effStartDate, effEndDate));
        }

    }

    /**
     * 根据boid分组，保持传入顺序
     */
    public Map<Long, List<DynamicObject>> groupByBoIdDyMap(DynamicObject[] allDynamicObjects) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (int i = 0; i < allDynamicObjects.length; i++) {
            DynamicObject dynamicObject = allDynamicObjects[i];
            Long boId = dynamicObject.getLong("boid");
            List<DynamicObject> dynamicObjectList = map.get(boId);
            if (dynamicObjectList == null) {
                dynamicObjectList = new ArrayList<>();
                map.put(boId, dynamicObjectList);
            }
            dynamicObjectList.add(dynamicObject);
        }

        return map;
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<Long, DynamicObject> groupByBoIdCurrentDyMap(DynamicObject[] dynamicObjects) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            Long boId = dynamicObject.getLong("boid");
            if (map.get(boId) == null) {
                map.put(boId, dynamicObject);
            }
        }
        return map;
    }

    /**
     * 比较基础资料多选字段
     *
     * @param v1 值1
     * @param v2 值2
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean compareMulBaseDataValues(MulBasedataDynamicObjectCollection v1, MulBasedataDynamicObjectCollection v2,  boolean stringIgnoreCase, boolean checkMultiLang) {
        // null and empty collections are treated alike, and sizes must match. Rows are compared by
        // position, so the same items in a different order are unequal. Every row must have an
        // fbasedataid property, or the result is false.
        if (Objects.isNull(v1) || v1.size() == 0) {
            return Objects.isNull(v2) || v2.size() == 0;
        }
        if (Objects.isNull(v2) || v2.size() == 0) {
            return false;
        }
        if (v1.size() != v2.size()) {
            return false;
        } else {
            int size = v1.size();
            for (int i = 0; i < size; i++) {
                DynamicObject dy1 = v1.get(i);
                DynamicObject dy2 = v2.get(i);
                if (!dy1.getDynamicObjectType().getProperties().containsKey("fbasedataid")
                    || !dy2.getDynamicObjectType().getProperties().containsKey("fbasedataid")) {
                    return false;
                }
                DynamicObject dynamicObject1 = dy1.getDynamicObject("fbasedataid");
                DynamicObject dynamicObject2 = dy2.getDynamicObject("fbasedataid");
                // The referenced type of the first side decides the rule. Attachments are compared
                // by name and url, and other base data by primary key.
                if(HRStringUtils.equals(dynamicObject1.getDynamicObjectType().getName(), "bd_attachment")){
                    if (!compareAttachFieldValues(dynamicObject1,dynamicObject2,stringIgnoreCase,checkMultiLang)) {
                        return false;
                    }
                } else {
                    if (!HRObjectUtils.equals(dynamicObject1.getPkValue(), dynamicObject2.getPkValue())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean compareAttachFieldValues(DynamicObject dynamicObject1, DynamicObject dynamicObject2, boolean stringIgnoreCase, boolean checkMultiLang) {
        if (!dynamicObject1.getDynamicObjectType().getProperties().containsKey("name")
                || !dynamicObject1.getDynamicObjectType().getProperties().containsKey("url")) {
            return true;
        }
        if(dynamicObject2 == null){
            return false;
        }
        Object v1 = dynamicObject1.get("name");
        Object v2 = dynamicObject2.get("name");
        if (v1 instanceof OrmLocaleValue && v2 instanceof OrmLocaleValue) {
            if (!checkMultiLangHasEqualItem((OrmLocaleValue) v1, (OrmLocaleValue) v2, checkMultiLang, stringIgnoreCase)){
                return false;
            }
            String url1 = dynamicObject1.getString("url");
            String url2 = dynamicObject2.getString("url");
            return HRStringUtils.equals(url1, url2);
        }
        return true;
    }

    /**
     * 比较分录值
     *
     * @param v1 值1
     * @param v2 值2
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean compareEntryEntityValues(Object v1, Object v2) {
        // null and empty entries are treated alike, and row counts must match. Rows are keyed by
        // the entry boid field, so row order does not matter; with duplicate boids only the first
        // row is kept. Example: rows with boids 7 and 8 in swapped order are still equal if their
        // fields match.
        DynamicObjectCollection originalEntity = (DynamicObjectCollection)v1;
        DynamicObjectCollection personalEntity = (DynamicObjectCollection)v2;

        if (Objects.isNull(originalEntity) || originalEntity.size() == 0) {
            return Objects.isNull(personalEntity) || personalEntity.size() == 0;
        }
        if (Objects.isNull(personalEntity) || personalEntity.size() == 0) {
            return false;
        }
        if (originalEntity.size() != personalEntity.size()) {
            return false;
        }

        String entryBoIdFiledName = HRHisEntryObjectUtils.getEntryBoIdFiledName(originalEntity);
        Map<Long, DynamicObject> originalBoidToDyMaps =
            originalEntity.stream().collect(Collectors.toMap(dy -> dy.getLong(entryBoIdFiledName), Function.identity(), (first, second) -> first));
        Map<Long, DynamicObject> personalBoidToDyMaps =
            personalEntity.stream().collect(Collectors.toMap(dy -> dy.getLong(entryBoIdFiledName), Function.identity(), (first, second) -> first));

        // Each original row needs a counterpart with the same boid, or the comparison fails.
        for (Map.Entry<Long, DynamicObject> entry : originalBoidToDyMaps.entrySet()) {
            Long entryBoid = entry.getKey();
            DynamicObject personalBoDy = personalBoidToDyMaps.get(entryBoid);
            if (HRObjectUtils.isEmpty(personalBoDy)) {
                return false;
            }
            DynamicObject originalBoDy = entry.getValue();
            DataEntityPropertyCollection properties = originalBoDy.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String fieldName = property.getName();
                // id and seq are skipped so that rows with different row ids or positions but the
                // same content still count as equal.
                if (HRStringUtils.isEmpty(fieldName) || HRStringUtils.equals("id", fieldName)
                    || HRStringUtils.equals("seq", fieldName)) {
                    continue;
                }
                // Each field goes back through equalsValue, ignoring case and checking all
                // languages, which also compares nested subentries recursively.
                if (!equalsValue(originalBoDy.get(fieldName), personalBoDy.get(fieldName), true, true)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 获取当前版本的versionId
     * 如果不是当前版本或查不到数据，则取传入的id
     *
     * @param focusRowPkId 当前版本或者任意版本的主键id
     * @param entityNumber 实体编码
     */
    @ExcludeFromJacocoGeneratedReport
    public Object getVersionId(Object focusRowPkId, String entityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter qFilter = new QFilter("id", "=", focusRowPkId);
        DynamicObject dy =
            serviceHelper.queryOriginalOne("id,iscurrentversion,sourcevid", qFilter.toArray());
        if (dy == null) {
            return focusRowPkId;
        }
        if (dy.getBoolean("iscurrentversion")) {
            return dy.get("sourcevid");
        } else {
            return focusRowPkId;
        }
    }

    /**
     * 获取初始生效日期
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<Long, Date> getFirstEffDateMap(String entityNumber, Set<Long> boIds) {
        if (CollectionUtils.isEmpty(boIds)) {
            return null;
        }
        Map<Long, Date> firstEffDateMap = Maps.newHashMapWithExpectedSize(boIds.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObjectCollection effDys = helper.queryOriginalCollection("id,firstbsed", new QFilter[]{
            new QFilter("id", "in", boIds)});
        for (DynamicObject effDy : effDys) {
            firstEffDateMap.put(effDy.getLong("id"), effDy.getDate("firstbsed"));
        }
        return firstEffDateMap;
    }

    /**
     * 判断当前用户对该数据是否有数据规则权限
     */
    @SuppressWarnings("unchecked")
    public boolean hasDataRuleRight(Object id, String entityNumber) {
        Boolean hasRight = null;
        QFilter filter = new QFilter("id", "in", new Object[]{id});
        String appId = BizAppServiceHelp.getAppIdByFormNum(entityNumber);
        Map<Object, Boolean> result =
            (Map<Object, Boolean>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
                "matchDataRule", RequestContext.get().getCurrUserId(), appId, entityNumber, "4715a0df000000ac",
                new QFilter[]{filter}, Maps.newHashMapWithExpectedSize(16));
        if (result != null) {
            hasRight = result.get(id);
        }
        return hasRight == null || hasRight;
    }

    /**
     * The type is resolved from entityNumber only when none is passed. The result is true only
     * when an initstatus property exists and has a non-blank alias.
     */
    public boolean hasInitStatusFiled(IDataEntityType dataEntityType, String entityNumber) {
        if (dataEntityType == null) {
            if (entityNumber == null) {
                return false;
            }
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }
        if (dataEntityType == null)
            return false;
        boolean hasInitStatus = dataEntityType.getProperties().containsKey("initstatus");
        if (hasInitStatus) {
            hasInitStatus = StringUtils
                .isNotBlank(dataEntityType.getProperties().get("initstatus").getAlias());
        }
        return hasInitStatus;
    }

    public Pair<Boolean, Boolean> hasInitFiled(String entityNumber) {
        // Left of the pair: whether initstatus exists with a non-blank alias. Right: the same
        // check for initbatch. Both arguments are checked through HRAssert before any lookup.
        HRAssert.notEmpty(entityNumber, "parameter[entityNumber] is not allowed to be empty");
        IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        HRAssert.notNull(dataEntityType, "entityNumber[%s] of IDataEntityType is null",entityNumber);
        boolean hasInitStatus = dataEntityType.getProperties().containsKey("initstatus");
        if (hasInitStatus) {
            hasInitStatus = StringUtils.isNotBlank(
                dataEntityType.getProperties().get("initstatus").getAlias());
        }
        boolean hasInitBatch = dataEntityType.getProperties().containsKey("initbatch");
        if (hasInitBatch) {
            hasInitBatch = StringUtils.isNotBlank(
                dataEntityType.getProperties().get("initbatch").getAlias());
        }

        return Pair.of(hasInitStatus, hasInitBatch);
    }

    /**
     * Walks the control tree depth-first, descending into containers and adding the key of each
     * attachment panel to the caller's set. Any other control is ignored, and duplicate keys
     * collapse in the set.
     */
    public void findAttachments(Control control, Set<String> attachmentKeys){
        if(control instanceof Container){
            for(Control item : ((Container) control).getItems()){
                findAttachments(item, attachmentKeys);
            }
        } else if(control instanceof AttachmentPanel) {
            attachmentKeys.add(control.getKey());
        }
    }

    /**
     * True when at least one attachment panel exists anywhere under the control.
     */
    public boolean hasAttachments(Control control) {
        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        findAttachments(control, attachKeys);
        if (CollectionUtils.isEmpty(attachKeys)) {
            return false;
        }
        return true;
    }
}
