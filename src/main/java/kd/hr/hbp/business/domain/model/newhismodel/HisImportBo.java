/*
 * Pairs an import type string with the DynamicObject rows to import, so both travel as one object.
 * The setters store both fields by reference, and the getters return them unchanged.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入BO
 **/
@SdkPublic
public class HisImportBo {

    /**
     * 导入类型
     */
    private String importType;
    /**
     * 数据实体数组
     */
    private DynamicObject[] dataEntities;

    /**
     * Both fields stay null until set, so readers must handle a missing type or array.
     */
    public HisImportBo(){
        super();
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /**
     * Rows go through hisDynaObjectArrToString instead of the default array toString, which shows
     * only a type tag and hash code.
     */
    @Override
    public String toString() {
        return "HisImportBo{" +
                "importType='" + importType + '\'' +
                ", dataEntities=" + HRDynamicObjectUtils.hisDynaObjectArrToString(dataEntities) +
                '}';
    }
}
