/*
 * Bundles the input rows for initialising history-model data with switches for which validations
 * to bypass. The dynamicObjects array holds the rows, and boGroupFields names the fields whose
 * values group rows under one BoId. The three skip flags default to false, so every check runs
 * unless a caller turns it off. toString hands the rows to HRDynamicObjectUtils so they are
 * rendered readably in logs.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 *<br/>@Description his初始化数据对外API参数bo</>
 */
public class HisInitBoApiParam {

    /*** 是否跳过历史态字段校验*/
    private boolean skipHisFieldValidate = false;

    /*** 是否跳过数据库必填校验*/
    private boolean skipDbValidate = false;

    /*** 是否跳过基础数据校验*/
    private boolean skipBusinessValidate = false;

    /*** BO要作为分组标识的字段集*/
    private LinkedHashSet<String> boGroupFields ;

    /*** API参数数组*/
    private DynamicObject[] dynamicObjects ;

    public boolean isSkipHisFieldValidate() {
        return skipHisFieldValidate;
    }

    public void setSkipHisFieldValidate(boolean skipHisFieldValidate) {
        this.skipHisFieldValidate = skipHisFieldValidate;
    }

    public boolean isSkipDbValidate() {
        return skipDbValidate;
    }

    public void setSkipDbValidate(boolean skipDbValidate) {
        this.skipDbValidate = skipDbValidate;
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

    /**
     * A LinkedHashSet keeps the fields in the order they were added, and toString prints them in
     * that order.
     */
    public void setBoGroupFields(LinkedHashSet<String> boGroupFields) {
        this.boGroupFields = boGroupFields;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    /**
     * Stores the array itself, not a copy, so changes the caller later makes to its elements are
     * visible here.
     */
    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    @Override
    public String toString() {
        // The rows go through HRDynamicObjectUtils.hisDynaObjectArrToString instead of the array's
        // default toString, which would print only a type and hash.
        return "HisInitBoApiParam{" +
                "skipHisFieldValidate=" + skipHisFieldValidate +
                ", skipDbValidate=" + skipDbValidate +
                ", skipBusinessValidate=" + skipBusinessValidate +
                ", boGroupFields=" + boGroupFields +
                ", dynamicObjects=" + HRDynamicObjectUtils.hisDynaObjectArrToString(dynamicObjects) +
                '}';
    }
}
