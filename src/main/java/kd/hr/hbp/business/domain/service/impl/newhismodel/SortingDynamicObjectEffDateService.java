/*
 * Supplies the comparison hooks that AbstractSortingArrayService uses to order DynamicObject
 * versions by their bsed start date. compareLarge orders the rows by start time. compareEqual
 * doubles as an overlap check: it throws whenever two rows share a start date and otherwise
 * reports them as not equal. Both hooks first insist on non-null DynamicObject arguments. A single
 * lazily built instance is shared.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新旧动态实体统一处理 - 按生效日期排序及重叠校验服务
 */
public class SortingDynamicObjectEffDateService extends AbstractSortingArrayService {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile SortingDynamicObjectEffDateService sortingDynamicObjectEffDateService = null;
    private static final Log LOG = LogFactory.getLog(SortingDynamicObjectEffDateService.class);

    public static SortingDynamicObjectEffDateService getInstance() {
        if (null == sortingDynamicObjectEffDateService) {
            synchronized (SortingDynamicObjectEffDateService.class) {
                if (null == sortingDynamicObjectEffDateService) {
                    sortingDynamicObjectEffDateService = new SortingDynamicObjectEffDateService();
                }
            }
        }
        return sortingDynamicObjectEffDateService;
    }

    /**
     * Compares bsed times only and returns true when the first row starts strictly later; ties
     * return false here and are handled by compareEqual.
     */
    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        validate(obj1, obj2);
        long time1 = ((DynamicObject) obj1).getDate("bsed").getTime();
        long time2 = ((DynamicObject) obj2).getDate("bsed").getTime();
        if (time1 > time2) {
            return true;
        }
        return false;
    }

    /**
     * Never returns true: equal start times mean two valid versions overlap, so the clash is
     * logged and a KDBizException is thrown; otherwise the result is false.
     */
    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        validate(obj1, obj2);
        DynamicObject dynamicObject1 = (DynamicObject) obj1;
        DynamicObject dynamicObject2 = (DynamicObject) obj2;
        long time1 = dynamicObject1.getDate("bsed").getTime();
        long time2 = dynamicObject2.getDate("bsed").getTime();
        if (time1 == time2) {
            Long id = dynamicObject1.getLong("id");
            String entityNumber = dynamicObject1.getDataEntityType().getName();
            String entityName = dynamicObject1.getDataEntityType().getDisplayName().getLocaleValue();
            String tips;
            String errorMsg;
            // A row with a non-empty number gets a user message naming it, and the log repeats
            // that message; without a number the user sees only the entity display name, while the
            // log also carries the entity code and the id.
            if (dynamicObject1.getDynamicObjectType().getProperties().containsKey("number") && HRStringUtils.isNotEmpty(dynamicObject1.getString("number"))) {
                String number = dynamicObject1.getString("number");
                tips = String.format(Locale.ROOT,
                        ResManager.loadKDString("”%1$s”中的“%2$s”的多个有效版本生效日期重叠，请修改。",
                                "SortingDynamicObjectEffDateService_1", "hrmp-hbp-business", new Object[0]),
                        entityName, number);
                errorMsg = tips;
            } else {
                tips = String.format(ResManager.loadKDString("”%1$s”下存在多个有效版本生效日期重叠，请修改。",
                        "SortingDynamicObjectEffDateService_4", "hrmp-hbp-business", new Object[0]),
                        entityName);
                errorMsg = String.format(Locale.ROOT,
                        ResManager.loadKDString("实体编码：”%1$s”，实体名称：”%2$s”，ID: ”%3$s” 的多个有效版本生效日期重叠，请修改。",
                                "SortingDynamicObjectEffDateService_5", "hrmp-hbp-business", new Object[0]),
                        entityNumber, entityName, id);
            }
            // Logged at info level before throwing so that the detailed text, which can include
            // the id, is kept even though the user only sees tips.
            LOG.info(errorMsg);
            throw new KDBizException(tips);
        }
        return false;
    }

    /**
     * Both arguments must be non-null DynamicObject instances; a null raises one message and any
     * other type raises another.
     */
    private void validate(Object obj1, Object obj2) {
        if (null == obj1 || obj2 == null) {
            throw new KDBizException(
                    ResManager.loadKDString("数据不能为空。", "SortingDynamicObjectEffDateService_2",
                            "hrmp-hbp-business", new Object[0]));
        }

        if (obj1 instanceof DynamicObject && obj2 instanceof DynamicObject) {
            return;
        }

        throw new KDBizException(
                ResManager.loadKDString("必须是 DynamicObject 类型才能比较。", "SortingDynamicObjectEffDateService_3", "hrmp-hbp-business", new Object[0]));
    }

}
