/*
 * Carries init data between base validation and business validation: the base result string, the
 * records still awaiting business checks grouped by BoInitGroupKey, and error messages per Long
 * id. It has the same shape as HisInitDataAndError, except that each group holds raw DynamicObject
 * lists instead of a computed result.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * @Class: HisInitValidateDataAndError
 */
public class HisInitValidateDataAndError {

    /** 基础校验结果 */
    private String baseValidateResult;

    /** 待业务校验结果 */
    private Map<BoInitGroupKey, List<DynamicObject>> data;

    /** 错误信息缓存 */
    private Map<Long, List<String>> errorMessageListMap;

    public String getBaseValidateResult() {
        return baseValidateResult;
    }

    public void setBaseValidateResult(String baseValidateResult) {
        this.baseValidateResult = baseValidateResult;
    }

    public Map<BoInitGroupKey, List<DynamicObject>> getData() {
        return data;
    }

    public void setData(Map<BoInitGroupKey, List<DynamicObject>> data) {
        this.data = data;
    }

    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }

    public void setErrorMessageListMap(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }

    @Override
    public String toString() {
        // Leaves out the grouped data, so a printed value shows only the base result and the
        // errors.
        return "HisInitValidateDataAndError{" +
                "baseValidateResult='" + baseValidateResult + '\'' +
                ", errorMessageListMap=" + errorMessageListMap +
                '}';
    }
}
