/*
 * Forwards service calls to DispatchServiceHelper. The three named helpers fix the cloud id to hr,
 * odc or hrmp and go through invokeBizService, while invokeService routes through a factory prefix
 * built from the current ISV id. Results are cast unchecked to the caller's type, so a mismatch
 * surfaces as a ClassCastException where the result is assigned.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class HRMServiceHelper {


    public static <T> T invokeHRService(String appId, String serviceName, String methodName, Object... paras) {
        return invokeBizService("hr", appId, serviceName, methodName, paras);
    }

    @SdkInternal
    public static <T> T invokeODCService(String appId, String serviceName, String methodName, Object... paras){
        return invokeBizService("odc", appId, serviceName, methodName, paras);
    }


    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object... paras){
        return invokeBizService("hrmp", appId, serviceName, methodName, paras);
    }

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras){
        return (T) DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, paras);
    }


    /**
     * Requires ISV info for the current context and otherwise throws KDBizException naming the
     * service and method. The prefix joins ISV id, cloud id and app id with dots, e.g. ISV "x",
     * cloud "hr", app "abc" gives "x.hr.abc".
     */
    public static <T> T invokeService(String cloudId, String appId, String serviceName, String methodName, Object... paras){
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        if(isvInfo == null){
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("%1$s. %2$s获取ISV供应商标识为空。", "HRMServiceHelper_0", "hrmp-hbp-business", new Object[0]), serviceName, methodName));
        }

        String factoryQualifiedPrefix = isvInfo.getId() + "." + cloudId + "." + appId;

        return (T) DispatchServiceHelper.invokeService(factoryQualifiedPrefix, appId, serviceName, methodName, paras);
    }

}
