/*
 * Computes tenure-style figures and age in whole years. A tenure figure is the years elapsed since
 * a start date plus an optional adjustment. Every public tenure method funnels into the
 * four-argument getDateDiff, which delegates the date arithmetic to
 * HRPerserlenHelper.calcYearsDiffNew. Overloads without an end date use the current time. The
 * scale is either a fixed one decimal place or is read from entity metadata through getFieldScale.
 */
package kd.hr.hbp.business.util.hr;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPerserlenHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @Desc 人事业务数据统一处理工具类
 */
public class HRBusinessDataUtil {
    private static final Log LOGGER = LogFactory.getLog(HRBusinessDataUtil.class);
    private static final HRBaseServiceHelper EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");
    private static final HRBaseServiceHelper EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 取工作年限数据（截至当前日期，精度取自工作年限字段）
     * @param joinWorkTime 第一次参加工作日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getWorkYear(Date joinWorkTime, BigDecimal adjustLength) {
        // The scale follows the precision configured on the workyear field of hrpi_perserlen; if
        // that field is not a decimal, the scale is 0.
        return getDateDiff(new Date(), joinWorkTime, adjustLength, getFieldScale("hrpi_perserlen", "workyear"));
    }

    /**
     * 取工作年限数据
     * @param endDate 截至日期
     * @param joinWorkTime 第一次参加工作日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getWorkYear(Date endDate, Date joinWorkTime, BigDecimal adjustLength) {
        // Unlike the overload without an end date, this one uses the fixed one-decimal scale
        // rather than the workyear field's metadata.
        return getDateDiff(endDate, joinWorkTime, adjustLength);
    }

    /**
     * 取司龄
     * @param firstJoinComDate 首次加入公司日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getComServiceLength(Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(firstJoinComDate, adjustLength);
    }

    /**
     * 取司龄
     * @param endDate 截至日期
     * @param firstJoinComDate 首次加入公司日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getComServiceLength(Date endDate, Date firstJoinComDate, BigDecimal adjustLength) {
        return getDateDiff(endDate, firstJoinComDate, adjustLength);
    }

    /**
     * 取服务年限
     * @param startDate 入职日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getServiceLength(Date startDate, BigDecimal adjustLength) {
        return getDateDiff(startDate, adjustLength);
    }

    /**
     * 取服务年限（精度取自服务年限字段）
     * @param endDate 截至日期
     * @param startDate 入职日期
     * @param adjustLength 调整值
     */
    public static BigDecimal getServiceLength(Date endDate, Date startDate, BigDecimal adjustLength) {
        // The scale is read from the servicelength field metadata on every call, so a change to
        // that field's precision changes the rounding here.
        int scale = getFieldScale("hrpi_empentrel", "servicelength");
        return getDateDiff(endDate, startDate, adjustLength, scale);
    }

    /**
     * 取年龄接口
     * @param birthday 出生日期
     */
    public static int getAge(Date birthday) {
        return calculateAgeData(birthday);
    }

    /**
     * 计算截至当前日期的年限
     *
     * @param startDate 开始日期
     * @param adjustLength 调整值
     */
    private static BigDecimal getDateDiff(Date startDate, BigDecimal adjustLength) {
        // The current time is the end date, and the scale is the one-decimal default.
        return getDateDiff(new Date(), startDate, adjustLength);
    }

    /**
     * 计算年限，保留一位小数
     * @param endDate 截至日期
     * @param startDate 开始日期
     * @param adjustLength 调整值
     */
    private static BigDecimal getDateDiff(Date endDate, Date startDate, BigDecimal adjustLength) {
        // A fixed one decimal place; the callers that use field-based precision bypass this
        // overload.
        int scale = 1;
        return getDateDiff(endDate, startDate, adjustLength, scale);
    }

    /**
     * 计算年限
     * @param endDate 截至日期
     * @param startDate 开始日期
     * @param adjustLength 调整值
     * @param scale 精度
     */
    private static BigDecimal getDateDiff(Date endDate, Date startDate, BigDecimal adjustLength, Integer scale) {
        // A null adjustment counts as zero, so the result is just the computed difference. With an
        // adjustment of 0.5 and a difference of 3.5, the result is 4.0. BigDecimal.add keeps the
        // larger scale, so an adjustment with more decimals than the scale widens the result.
        if (adjustLength == null) {
            adjustLength = BigDecimal.ZERO;
        }
        return adjustLength.add(
            HRPerserlenHelper.calcYearsDiffNew(endDate, startDate, scale)
        );
    }

    /**
     * 计算年龄
     * @param birthday 出生日期
     */
    private static int calculateAgeData(Date birthday) {
        // A missing birthday yields age 0 instead of failing.
        if (birthday == null) {
            return 0;
        }
        // Whole years from the birthday to now. Math.toIntExact throws ArithmeticException rather
        // than truncating when the difference does not fit in an int.
        return Math.toIntExact(HRDateTimeUtils.dateDiff("yyyy", birthday, new Date()));
    }

    /**
     * 获取字段精度，非小数字段返回0
     * @param entityNumber 实体标识
     * @param fieldStr 字段标识
     */
    public static Integer getFieldScale(String entityNumber, String fieldStr) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // A field that is missing from the entity and a field that is not a decimal both fall
        // through to a scale of 0.
        if (properties.containsKey(fieldStr)) {
            IDataEntityProperty property = properties.get(fieldStr);
            if (property instanceof DecimalProp) {
                return ((DecimalProp) property).getScale();
            }
        }
        return 0;
    }
}
