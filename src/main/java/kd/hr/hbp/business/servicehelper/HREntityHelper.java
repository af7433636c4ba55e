/*
 * Entity helper of the service-helper package; the Excel export helper logs under this class's
 * log category.
 */
package kd.hr.hbp.business.servicehelper;

public final class HREntityHelper {

    private HREntityHelper() {
    }
}
