/*
 * Wraps the calculation output as a map from a String key to the list of DynamicObject rows under
 * that key. It has no default, so the map is null until set.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @desc 新版历史模型计算API返回结果
 */
public class HisVersionCalcApiResult {

    private Map<String, List<DynamicObject>> hisVersionCalcData;

    public Map<String, List<DynamicObject>> getHisVersionCalcData() {
        return hisVersionCalcData;
    }

    /**
     * Stores the given map by reference rather than copying it.
     */
    public void setHisVersionCalcData(Map<String, List<DynamicObject>> hisVersionCalcData) {
        this.hisVersionCalcData = hisVersionCalcData;
    }

    @Override
    public String toString() {
        return "HisVersionCalcApiResult{" +
                '}';
    }
}
