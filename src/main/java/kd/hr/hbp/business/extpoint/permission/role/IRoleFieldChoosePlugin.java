/*
 * Extension hook that lets implementations adjust the field-picker list parameters for an entity;
 * by default it changes nothing.
 */
package kd.hr.hbp.business.extpoint.permission.role;

import kd.bos.list.ListShowParameter;

public interface IRoleFieldChoosePlugin {
    /**
     * 过滤字段
     *
     * @param entityNum 实体编码
     * @param fsp 列表参数
     */
    default void filterField(final String entityNum, final ListShowParameter fsp) {
    }
}
