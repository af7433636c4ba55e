/*
 * Metadata lookups on entities: the chain of entities a form inherits from, read from the form
 * metadata rows (bos_formmeta), whose inheritpath lists the ancestor form ids separated by commas.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HrEntityCommonService {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check also sees the fully
     * built instance.
     */
    private static volatile HrEntityCommonService hrEntityCommonService = null;

    public static HrEntityCommonService getInstance() {
        if (hrEntityCommonService == null) {
            synchronized (HrEntityCommonService.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first one to take the lock builds the instance.
                if (hrEntityCommonService == null) {
                    hrEntityCommonService = new HrEntityCommonService();
                }
            }
        }
        return hrEntityCommonService;
    }

    /**
     * 获取实体继承的所有父实体编码，按继承路径顺序
     *
     * @param entityId 实体id或编码
     */
    public List<String> getParentEntity(String entityId) {
        List<String> parentEntityList = new ArrayList<>(8);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        // Matches either column, so callers can pass the form id or the entity number.
        QFilter qFilter = new QFilter("id", "=", entityId).or(new QFilter("number", "=", entityId));
        DynamicObject formMeta = helper.queryOriginalOne("inheritpath", new QFilter[]{qFilter});
        // No form row, or a blank inheritpath, yields an empty, modifiable list.
        if (formMeta == null || HRStringUtils.isBlank(formMeta.getString("inheritpath"))) {
            return parentEntityList;
        }
        // Splits on commas, trims each part and drops empty parts: "A, B," gives [A, B].
        List<String> parentIdList = Arrays.stream(formMeta.getString("inheritpath").split(","))
                .map(String::trim).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        DynamicObject[] parents = helper.queryOriginalArray("id,number",
                new QFilter[]{new QFilter("id", "in", parentIdList)});
        // A duplicate id keeps its first number instead of throwing.
        Map<String, String> numberById = Arrays.stream(parents)
                .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("number"), (a, b) -> a));
        // Walks the ids in inheritpath order, not query order, and skips ids with no form row:
        // inheritpath "A,B" with only B stored gives just the number of B.
        for (String parentId : parentIdList) {
            String number = numberById.get(parentId);
            if (number != null) {
                parentEntityList.add(number);
            }
        }
        return parentEntityList;
    }
}
