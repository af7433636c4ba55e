/*
 * Builds the head of a business log line: the log type, then each parameter as key=value in the
 * map's order, e.g. "[TYPE_INITMSG_SEND]execTaskId=1,batchNumber=500".
 */
package kd.hr.hbp.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;

public class HRBizLoggingUtil {

    private HRBizLoggingUtil() {
    }

    public static String genLogOutStr(HRLogTypeEnum logType, LinkedHashMap<String, String> logParamMap) {
        StringBuilder sb = new StringBuilder("[").append(logType.name()).append(']');
        String separator = "";
        for (Map.Entry<String, String> entry : logParamMap.entrySet()) {
            sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
            separator = ",";
        }
        return sb.toString();
    }
}
