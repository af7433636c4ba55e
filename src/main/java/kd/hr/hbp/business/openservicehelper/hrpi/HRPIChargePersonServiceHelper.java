/*
 * Queries department heads by forwarding department IDs, a query date and a structure scheme ID to
 * IHRPIChargeService in cloud hrmp, app hrpi.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * 部门负责人查询服务
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "部门负责人查询服务")
public class HRPIChargePersonServiceHelper {

    /**
     * 根据部门查询部门负责人
     *
     * @param orgIds  部门ids
     * @param queryDate 查询时间
     * @param structProject 部门负责人结构方案
     * @return
     */
    public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate, Long structProject) {
        // Unlike the other helpers this method is not static, so callers need an instance; the
        // generic result cast is unchecked.
        return (Map<Long, List<Map<String, Object>>>) DispatchServiceHelper.invokeBizService("hrmp", "hrpi", "IHRPIChargeService",
                "queryChargeWithParentByOrgId", new Object[]{orgIds, queryDate, structProject});
    }
}
