/*
 * Input to the new history-version calculation: a single row in dynamicObject and a flag, true by
 * default, asking for the continuity check.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * @desc 新版历史模型计算API入参
 */
public class HisVersionCalcApiParam {

    /**
     * 是否校验连续
     */
    boolean validateContinuity = true;
    /**
     * Holds the single row to be calculated; nothing here checks it for null.
     */
    private DynamicObject dynamicObject;

    public boolean isValidateContinuity() {
        return validateContinuity;
    }

    public void setValidateContinuity(boolean validateContinuity) {
        this.validateContinuity = validateContinuity;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    @Override
    public String toString() {
        // A single row is formatted with hisDynaObjectToString, the single-object counterpart of
        // the array helper used by the other parameter classes.
        return "HisVersionCalcApiParam{" +
                "validateContinuity=" + validateContinuity +
                ", dynamicObject=" + HRDynamicObjectUtils.hisDynaObjectToString(dynamicObject) +
                '}';
    }
}
