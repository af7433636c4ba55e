/*
 * Has the fields of HisInitValidateDataAndError for version-aware init checks: the base result,
 * the records pending business checks and the per-id error lists. It adds a second grouped map of
 * records and one current-version DynamicObject per BoInitGroupKey. All the maps are independent,
 * and no method fills one map from another.
 */
package kd.hr.hbp.business.domain.model.newhismodel.init;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.service.impl.newhismodel.init.BoInitGroupKey;

/**
 * @Class: HisInitVersionValidateDataAndError
 */
public class HisInitVersionValidateDataAndError {

    /** 基础校验结果 */
    private String baseValidateResult;

    /** 待业务校验结果 */
    private Map<BoInitGroupKey, List<DynamicObject>> data;

    /**
     * Unlike the other fields, this one has no private modifier, so classes in the same package
     * can read or replace it without going through the accessors.
     */
    Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData;

    /** 错误信息缓存 */
    private Map<Long, List<String>> errorMessageListMap;

    /** 当前版本BO */
    private Map<BoInitGroupKey, DynamicObject> mapCurrentVersion;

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

    /**
     * Holds at most one DynamicObject per group key, unlike data, which holds a list per key.
     */
    public Map<BoInitGroupKey, DynamicObject> getMapCurrentVersion() {
        return mapCurrentVersion;
    }

    public void setMapCurrentVersion(Map<BoInitGroupKey, DynamicObject> mapCurrentVersion) {
        this.mapCurrentVersion = mapCurrentVersion;
    }

    public Map<BoInitGroupKey, List<DynamicObject>> getCorrectBoGroupData() {
        return correctBoGroupData;
    }

    public void setCorrectBoGroupData(Map<BoInitGroupKey, List<DynamicObject>> correctBoGroupData) {
        this.correctBoGroupData = correctBoGroupData;
    }

    @Override
    public String toString() {
        // Prints only the base result and the error map, leaving out all three grouped maps.
        return "HisInitVersionValidateDataAndError{" +
                "baseValidateResult='" + baseValidateResult + '\'' +
                ", errorMessageListMap=" + errorMessageListMap +
                '}';
    }
}
