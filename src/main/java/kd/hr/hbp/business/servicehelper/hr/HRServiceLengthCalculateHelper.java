/*
 * Calculates employment-relationship service length by delegating to an
 * IHRServiceLengthCalculateService reached through HRPluginProxy, with
 * HRServiceLengthCalculateServiceImpl as the default instance. calcServiceLengthByEmpentrelId
 * loads hrpi_empentrel records, passes them to calcServiceLength4EmpentrelDys, then reads the
 * servicelength field back from those same objects into an id-keyed map.
 */
package kd.hr.hbp.business.servicehelper.hr;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.service.ext.HRServiceLengthCalculateServiceImpl;
import kd.hr.hbp.business.service.ext.IHRServiceLengthCalculateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.hr.HRQFilterUtil;
import kd.hr.hbp.common.util.HRArrayUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 功能描述: 计算用工关系服务时长
 *
 */
public class HRServiceLengthCalculateHelper {

    private static final Log LOGGER = LogFactory.getLog(HRServiceLengthCalculateHelper.class);

    private static final HRBaseServiceHelper EMPENTREL_SERVICEHELPER = new HRBaseServiceHelper("hrpi_empentrel");

    /**
     * Qualified name of the service interface, passed to the proxy as its extension code.
     */
    static String EXT_CODE = "kd.hr.hbp.business.service.ext.IHRServiceLengthCalculateService";

    /**
     * 单笔或多笔
     * 该方法会覆盖之前用工关系中的服务时长计算方式、该方法仅供用工关系中服务时长计算
     * @param empentrelDys 用工关系
     */
    public static void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrelDys){
        // Null or empty input is only logged; the proxy call below still runs with it.
        if (null == empentrelDys || empentrelDys.size() == 0){
            LOGGER.info("HRServiceLengthCalculateHelper#calcServiceLength4EmpentrelDys request param is empty");
        }
        HRPluginProxy<IHRServiceLengthCalculateService> pluginProxy = getPluginProxy();
        // The lambda returns null because the service method has no result to pass back.
        pluginProxy.callReplaceIfPresent(
                iHRServiceLengthCalculateService -> {
                    iHRServiceLengthCalculateService.calcServiceLength4EmpentrelDys(empentrelDys);
                    return null;
                }
        );
    }

    /**
     * 计算用工关系服务时长
     * @param empentrelIds 用工关系id
     * @return <id, servicelength>计算结果
     */
    public static Map<Long, BigDecimal> calcServiceLengthByEmpentrelId(List<Long> empentrelIds){
        QFilter empIdQFilter = new QFilter("id", "in", empentrelIds);
        // Besides the id filter, only records that pass the data-status and init-finished filters
        // are loaded, so other ids are absent from the result.
        DynamicObject[] empentrelArr = EMPENTREL_SERVICEHELPER.loadDynamicObjectArray(new QFilter[]{empIdQFilter, HRQFilterUtil.getDataStatusFilter(), HRQFilterUtil.getInitStatusFinish()});
        if (HRArrayUtils.isEmpty(empentrelArr)){
            LOGGER.warn("HRServiceLengthCalculateHelper#calcServiceLengthByEmpentrelId load empentrel data is empty");
            // MapUtils.EMPTY_MAP is a shared unmodifiable raw map.
            return MapUtils.EMPTY_MAP;
        }
        calcServiceLength4EmpentrelDys(Arrays.asList(empentrelArr));
        // The map is built only after the calculation step, from the same objects that step
        // received. Collectors.toMap throws on a null servicelength or a duplicate id.
        return Arrays.stream(empentrelArr)
                .collect(Collectors.toMap(emp -> emp.getLong("id"), emp -> emp.getBigDecimal("servicelength")));
    }

    /**
     * Builds a new proxy on every call from the default implementation, the service interface and
     * EXT_CODE.
     */
    public static HRPluginProxy<IHRServiceLengthCalculateService> getPluginProxy() {
        return new HRPluginProxy<IHRServiceLengthCalculateService>(
                /*实现类实例，若有默认实现则传入*/new HRServiceLengthCalculateServiceImpl(),
                /*服务接口*/IHRServiceLengthCalculateService.class,
                EXT_CODE,
                null
        );
    }

}
