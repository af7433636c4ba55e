// Stand-in for the platform's class HisModelBasedataField: a reference field to a history-model entity; selData says whether it picks current rows ("bd") or versions.
package kd.bos.ext.hr.metadata.field;

import kd.bos.metadata.entity.EntityItem;

public class HisModelBasedataField extends EntityItem<Object> {

    private final String selData;

    public HisModelBasedataField(String key, String selData) {
        super(key);
        this.selData = selData;
    }

    public String getSelData() {
        return selData;
    }
}
