/*
 * Holds the outcome of an init run in three parts: a base validation result as a string, the
 * per-group results keyed by BoInitGroupKey, and error messages grouped by a Long id. Each part is
 * set and read on its own. Nothing here keeps the parts in step, so an id in the error map need
 * not appear in any group's result.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * @Class: HisInitDataAndError
 */
public class HisInitDataAndError {

    /** 基础校验结果 */
    private String baseValidateResult;

    /** 业务结果 */
    private Map<BoInitGroupKey, HisInitBoApiResult> data;

    /** 错误信息缓存 */
    private Map<Long, List<String>> errorMessageListMap;

    public String getBaseValidateResult() {
        return baseValidateResult;
    }

    public void setBaseValidateResult(String baseValidateResult) {
        this.baseValidateResult = baseValidateResult;
    }

    public Map<BoInitGroupKey, HisInitBoApiResult> getData() {
        return data;
    }

    public void setData(Map<BoInitGroupKey, HisInitBoApiResult> data) {
        this.data = data;
    }

    /**
     * Each Long key maps to a list, so several messages can gather under one id.
     */
    public Map<Long, List<String>> getErrorMessageListMap() {
        return errorMessageListMap;
    }

    public void setErrorMessageListMap(Map<Long, List<String>> errorMessageListMap) {
        this.errorMessageListMap = errorMessageListMap;
    }

    @Override
    public String toString() {
        return "HisInitDataAndError{" +
                "baseValidateResult='" + baseValidateResult + '\'' +
                ", data=" + data +
                ", errorMessageListMap=" + errorMessageListMap +
                '}';
    }
}
