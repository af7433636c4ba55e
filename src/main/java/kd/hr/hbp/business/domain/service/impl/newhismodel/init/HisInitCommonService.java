/*
 * Value comparison for history-data initialization: whether two group-field values (one from an
 * init row, one from another row or the database) are the same. It hands on to
 * HisCommonService.equalsValue, case-sensitive and for the current language only, which fits the
 * hash of BoInitGroupKey (a string's own hash is case-sensitive).
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;

public class HisInitCommonService {

    private static volatile HisInitCommonService service = null;

    private HisInitCommonService() {
    }

    public static HisInitCommonService getInstance() {
        if (service == null) {
            synchronized (HisInitCommonService.class) {
                if (service == null) {
                    service = new HisInitCommonService();
                }
            }
        }
        return service;
    }

    public boolean equalsValue(Object v1, Object v2) {
        return HisCommonService.getInstance().equalsValue(v1, v2, false, false);
    }
}
