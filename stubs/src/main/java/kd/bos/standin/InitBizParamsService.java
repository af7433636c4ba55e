/*
 * Part of the platform stand-in: a small working replacement of the init centre's (app hric of cloud
 * hrmp) IInitBizParamsService, another application's service reached through DispatchServiceHelper
 * (register it under "hrmp.hric", "IInitBizParamsService"). Business parameters are kept on the store
 * (entity hric_bizparam) by number.
 */
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InitBizParamsService {

    public static final String ENTITY = "hric_bizparam";

    /** Sets the value of the parameter with this number. */
    public void saveBizParam(String number, String value) {
        DynamicObject[] found = find(number);
        DynamicObject param = found.length > 0 ? found[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        param.set("number", number);
        param.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /** {"success": true, "data": value}, or success false with an errorMsg when no parameter has the number. */
    public Map<String, Object> getBizParamByNumber(String number) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] found = find(number);
        result.put("success", found.length > 0);
        if (found.length > 0) {
            result.put("data", found[0].getString("value"));
        } else {
            result.put("errorMsg", String.format("No init parameter has the number %s.", number));
        }
        return result;
    }

    private static DynamicObject[] find(String number) {
        return BusinessDataServiceHelper.load(ENTITY, "number, value", new QFilter[] {new QFilter("number", "=", number)});
    }
}
