/*
 * Holds one group from an initialisation: the BoId for the group and the version rows that belong
 * to it.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 *<br/>@Description his初始化bo返回结果对象</>
 */
public class HisInitBoApiResult {

    /*** his的BoId*/
    private Long boId;

    /*** 此BoId分组下的版本数据*/
    private List<DynamicObject> dynamicObjectList ;

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public List<DynamicObject> getDynamicObjectList() {
        return dynamicObjectList;
    }

    public void setDynamicObjectList(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectList = dynamicObjectList;
    }

    @Override
    public String toString() {
        // The list is printed with the same HRDynamicObjectUtils.hisDynaObjectArrToString helper
        // that the parameter classes use for arrays, here called with a List.
        return "HisInitBoApiResult{" +
                "boId=" + boId +
                ", dynamicObjectList=" + HRDynamicObjectUtils.hisDynaObjectArrToString(dynamicObjectList) +
                '}';
    }
}
