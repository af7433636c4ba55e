/*
 * Carries an entity number together with a list of Long ids and an array of DynamicObject rows for
 * history-library work. A caller fills it through the setters, and a consumer reads back the same
 * references, since no accessor copies or checks anything. The class itself creates no link
 * between the id list and the array, so their sizes and order are whatever the caller sets.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 历史库basebo
 **/
@SdkPublic
public class HisBaseBo {

    /**
     * 实体
     */
    private String entityNumber;
    /**
     * id集合
     */
    private List<Long> boIdList;
    /**
     * 数据实体集合
     */
    private DynamicObject[] dyCurrents;

    /**
     * All three fields stay null after this constructor until the setters run.
     */
    public HisBaseBo(){
        super();
    }

    /**
     * 获取实体
     */
    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * 设置实体
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * 获取id集合
     */
    public List<Long> getBoIdList() {
        return boIdList;
    }

    /**
     * 设置id集合
     */
    public void setBoIdList(List<Long> boIdList) {
        this.boIdList = boIdList;
    }

    /**
     * 获取数据实体集合
     */
    public DynamicObject[] getDyCurrents() {
        return dyCurrents;
    }

    /**
     * 设置数据实体集合
     */
    public void setDyCurrents(DynamicObject[] dyCurrents) {
        this.dyCurrents = dyCurrents;
    }

    /**
     * The array is printed through HRDynamicObjectUtils.hisDynaObjectArrToString instead of the
     * array's default toString, which Java renders as only a type tag and hash code.
     */
    @Override
    public String toString() {
        return "HisBaseBo{" +
                "entityNumber='" + entityNumber + '\'' +
                ", boIdList=" + boIdList +
                ", dyCurrents=" + HRDynamicObjectUtils.hisDynaObjectArrToString(dyCurrents) +
                '}';
    }
}
