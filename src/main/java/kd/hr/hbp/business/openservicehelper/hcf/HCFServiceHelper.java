/*
 * Exposes candidate creation as a static entry point that forwards its argument unchanged to the
 * hcf IHCFService through HRMServiceHelper.
 */
package kd.hr.hbp.business.openservicehelper.hcf;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkService;

/**
 * HCFService 候选人服务
 *
 */
@ExcludeFromJacocoGeneratedReport
@SdkService(name = "候选人服务")
public class HCFServiceHelper {
    /**
     * 候选人信息插件-创建候选人信息
     * @param candidateInfo 人员信息
     * @return 候选人 ID
     */
    public static Long geneCandidateInfo(Map<String, DynamicObjectCollection> candidateInfo ){
        // The result is returned as Long, so the remote method must return a Long or null; any other
        // type throws ClassCastException.
        return HRMServiceHelper.invokeHRMPService("hcf", "IHCFService",
                "geneCandidateInfo", candidateInfo);
    }
}
