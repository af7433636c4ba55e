// Stand-in for the platform's class SystemParamServiceHelper: application parameters, kept as rows of bos_appparameter (appid, orgid, params as a JSON object).
package kd.bos.servicehelper.parameter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public class SystemParamServiceHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private SystemParamServiceHelper() {
    }

    /** The parameters saved for the application and organisation, or null when none are saved. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        List<Map<String, Object>> rows = MemoryStore.select("bos_appparameter", new QFilter[] {
            new QFilter("appid", "=", appParam.getAppId()), new QFilter("orgid", "=", appParam.getOrgId())}, null);
        if (rows.isEmpty()) {
            return null;
        }
        String params = (String) rows.get(0).get("params");
        try {
            return params == null || params.trim().isEmpty() ? null : MAPPER.readValue(params, Map.class);
        } catch (IOException e) {
            throw new KDException("The parameters of application " + appParam.getAppId() + " cannot be read: " + e.getMessage(), e);
        }
    }
}
