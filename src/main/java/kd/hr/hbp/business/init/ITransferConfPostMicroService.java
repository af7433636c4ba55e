/*
 * Declares hooks that a configuration-data transfer can call for an entity: before conversion,
 * while packaging special fields, after sync, and when it needs key fields or error prompts. Every
 * method has a default that does nothing and returns an empty result, so an implementer overrides
 * only what it uses.
 */
package kd.hr.hbp.business.init;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.init.model.transfer.TransferErrPromptRowBean;
import kd.hr.hbp.business.init.model.transfer.TransferRowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.annotation.SdkService;

/**
 * 传输配置数据后置微服务接口
 * */
@SdkService(name = "传输配置微服务接口")
public interface ITransferConfPostMicroService {

    /**
     * 同步后置处理
     * @param entityNumber 业务表标识
     * @param entityDataIdVsNumMap 数据id与编码的映射
     */
    default HRMServiceResult postSync(String entityNumber, Map<Object, String> entityDataIdVsNumMap) {
        // A new HRMServiceResult with nothing set is returned for every entity unless overridden.
        return new HRMServiceResult();
    }

    /**
     * 特殊字段处理
     * @param entityNumber 业务表标识
     * @param rowDataBoList  特殊字段的数据集合
     */
    default HRMServiceResult specialFieldPackaging(String entityNumber, List<TransferRowDataBean> rowDataBoList) {
        return new HRMServiceResult();
    }

    /**
     * 转换前的数据校验
     * @param entityNumber 业务表标识
     * @param rowDataBoList  需要校验的数据集合
     */
    default HRMServiceResult validationConversionData(String entityNumber, List<TransferRowDataBean> rowDataBoList){
        return new HRMServiceResult();
    }

    /**
     * 获取实体的唯一键字段
     */
    default LinkedHashSet<String> queryEntityKeyFields(String entityNumber) {
        // An empty set means no unique-key fields are declared; LinkedHashSet keeps fields in the
        // order an implementer adds them.
        return new LinkedHashSet<>();
    }
    
    /**
     * 校验失败生成报错信息
     * @param transferRowDataBeanList 校验失败的数据信息
     * */
    default List<TransferErrPromptRowBean> generatedErrPrompt(List<TransferRowDataBean> transferRowDataBeanList){
        // By default no prompts are produced, even for rows that failed validation.
        return new ArrayList<>();
    }
}
