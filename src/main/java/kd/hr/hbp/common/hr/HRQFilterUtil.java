/*
 * Filters that HR history data is commonly read with: rows of the version in effect, and rows whose
 * init import has finished (init status "2") or that never came from an init import (no status).
 */
package kd.hr.hbp.common.hr;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

public class HRQFilterUtil {

    private static final String INIT_STATUS_FINISHED = "2";

    private HRQFilterUtil() {
    }

    public static QFilter getDataStatusFilter() {
        return new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus());
    }

    public static QFilter getInitStatusFinish() {
        return new QFilter("initstatus", "=", INIT_STATUS_FINISHED).or(new QFilter("initstatus", "=", ""));
    }
}
