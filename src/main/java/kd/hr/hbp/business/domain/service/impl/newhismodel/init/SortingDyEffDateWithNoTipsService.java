/*
 * Sorts DynamicObject versions by their bsed start date, ascending, like
 * SortingDynamicObjectEffDateService, but without rejecting equal dates: the init services sort
 * rows whose dates were validated before, so a tie needs no message here.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.application.impl.common.AbstractSortingArrayService;

public class SortingDyEffDateWithNoTipsService extends AbstractSortingArrayService {

    private static volatile SortingDyEffDateWithNoTipsService service = null;

    private SortingDyEffDateWithNoTipsService() {
    }

    public static SortingDyEffDateWithNoTipsService getInstance() {
        if (service == null) {
            synchronized (SortingDyEffDateWithNoTipsService.class) {
                if (service == null) {
                    service = new SortingDyEffDateWithNoTipsService();
                }
            }
        }
        return service;
    }

    @Override
    public boolean compareLarge(Object obj1, Object obj2) {
        return bsedTime(obj1) > bsedTime(obj2);
    }

    @Override
    public boolean compareEqual(Object obj1, Object obj2) {
        return bsedTime(obj1) == bsedTime(obj2);
    }

    private long bsedTime(Object obj) {
        return ((DynamicObject) obj).getDate("bsed").getTime();
    }
}
