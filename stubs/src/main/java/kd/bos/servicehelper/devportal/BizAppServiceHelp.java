// Stand-in for the platform's class BizAppServiceHelp: the application a form belongs to.
package kd.bos.servicehelper.devportal;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.MetadataReader;

public class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /** The app id in the form's metadata; null when the form is unknown. */
    public static String getAppIdByFormNum(String formNum) {
        if (!MetadataReader.exists(formNum)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(formNum).getAppId();
    }
}
