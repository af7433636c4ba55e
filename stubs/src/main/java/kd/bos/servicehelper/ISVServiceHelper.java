// Stand-in for the platform's class ISVServiceHelper: the deployment's vendor, taken from the system property kd.isv.id (none when unset).
package kd.bos.servicehelper;

import kd.bos.entity.ISVInfo;

public class ISVServiceHelper {

    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        String id = System.getProperty("kd.isv.id");
        return id == null || id.isEmpty() ? null : new ISVInfo(id);
    }
}
