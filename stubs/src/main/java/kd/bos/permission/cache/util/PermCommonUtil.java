// Stand-in for the platform's class PermCommonUtil: app-id normalisation for permission checks, on the apps stored in bos_devportal_bizapp.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    /** The id of the app whose number is given; a value that is no app number (e.g. already an id) comes back unchanged. */
    public static String getAppIdFromSuspectedAppNum(String suspectedAppNum) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", suspectedAppNum)});
        return app == null ? suspectedAppNum : app.getString("id");
    }
}
