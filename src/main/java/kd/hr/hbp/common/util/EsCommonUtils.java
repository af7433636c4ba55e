/*
 * Where a search (Elasticsearch) server is: the settings of a server key ("hr") come from the system
 * properties es.<key>.ip (host names or addresses, comma-separated), es.<key>.port and
 * es.<key>.protocol, returned under the keys ip, port and protocol; unset settings are left out.
 */
package kd.hr.hbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class EsCommonUtils {

    public static final String IP = "ip";

    public static final String PORT = "port";

    public static final String PROTOCOL = "protocol";

    private EsCommonUtils() {
    }

    public static Map<String, String> getServerConfig(String key) {
        Map<String, String> config = new HashMap<>(4);
        for (String name : new String[] {IP, PORT, PROTOCOL}) {
            String value = System.getProperty("es." + key + "." + name);
            if (HRStringUtils.isNotEmpty(value)) {
                config.put(name, value.trim());
            }
        }
        return config;
    }
}
