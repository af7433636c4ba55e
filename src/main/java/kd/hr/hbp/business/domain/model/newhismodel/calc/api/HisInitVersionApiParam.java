/*
 * Bundles rows for initialising history-model versions with options for validation and timing.
 * Compared with HisInitBoApiParam, it has no database-validation switch and adds effImmediately.
 * Unlike the skip flags, effImmediately defaults to true. The rows in dynamicObjects are grouped
 * by the ordered boGroupFields, and toString renders them through HRDynamicObjectUtils.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 *<br/>@Description his初始化数据对外API参数bo</>
 */
public class HisInitVersionApiParam {

    /*** 是否跳过历史态字段校验*/
    private boolean skipHisFieldValidate = false;

    /*** 是否跳过基础数据校验*/
    private boolean skipBusinessValidate = false;

    /*** BO要作为分组标识的字段集*/
    private LinkedHashSet<String> boGroupFields ;

    /*** API参数数组*/
    private DynamicObject[] dynamicObjects ;

    /*** 是否立即生效*/
    private boolean effImmediately = true;
    public boolean isSkipHisFieldValidate() {
        return skipHisFieldValidate;
    }

    public void setSkipHisFieldValidate(boolean skipHisFieldValidate) {
        this.skipHisFieldValidate = skipHisFieldValidate;
    }

    public boolean isSkipBusinessValidate() {
        return skipBusinessValidate;
    }

    public void setSkipBusinessValidate(boolean skipBusinessValidate) {
        this.skipBusinessValidate = skipBusinessValidate;
    }

    public LinkedHashSet<String> getBoGroupFields() {
        return boGroupFields;
    }

    public void setBoGroupFields(LinkedHashSet<String> boGroupFields) {
        this.boGroupFields = boGroupFields;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        // Stores the caller's array directly, so later edits to it are seen here.
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * Because the default is true, a caller must call setEffImmediately(false) to get the
     * non-immediate behaviour.
     */
    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    @Override
    public String toString() {
        // Prints every field including effImmediately, with the rows formatted by the utility
        // instead of the array's default type-and-hash text.
        return "HisInitVersionApiParam{" +
                "skipHisFieldValidate=" + skipHisFieldValidate +
                ", skipBusinessValidate=" + skipBusinessValidate +
                ", boGroupFields=" + boGroupFields +
                ", dynamicObjects=" + HRDynamicObjectUtils.hisDynaObjectArrToString(dynamicObjects) +
                ", effImmediately=" + effImmediately +
                '}';
    }
}
