// Stand-in for the platform's class PrivacyCenterServiceHelper: masks field values under privacy rules; no rule is configured here, so values pass unchanged.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    private PrivacyCenterServiceHelper() {
    }

    /** The value as a user of the given language sees it in the given scene; without a masking rule for the field, the value itself. */
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject dataEntity, Object value) {
        return value;
    }
}
