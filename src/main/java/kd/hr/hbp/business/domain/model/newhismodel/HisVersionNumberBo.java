/*
 * The rows that need history version numbers, with their entity. cancel_notSupported set means
 * the stored versions are read inside the caller's transaction instead of outside it.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class HisVersionNumberBo {

    /*** 实体编码*/
    private final String entityNumber;

    /*** 需要生成版本号的数据*/
    private final DynamicObject[] hisDyns;

    /*** 是否取消在事务外查询已有版本号*/
    private final boolean cancel_notSupported;

    public HisVersionNumberBo(String entityNumber, DynamicObject[] hisDyns) {
        this(entityNumber, hisDyns, false);
    }

    public HisVersionNumberBo(String entityNumber, DynamicObject[] hisDyns, boolean cancel_notSupported) {
        this.entityNumber = entityNumber;
        this.hisDyns = hisDyns;
        this.cancel_notSupported = cancel_notSupported;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public DynamicObject[] getHisDyns() {
        return hisDyns;
    }

    public boolean isCancel_notSupported() {
        return cancel_notSupported;
    }
}
