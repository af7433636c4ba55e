/*
 * Hands out the version-number generator of a numbering rule; an unknown rule gets null.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import kd.hr.hbp.business.domain.service.newhismodel.IVersionNumberGenService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionNumRule;

public class VersionNumberGenFactory {

    private VersionNumberGenFactory() {
    }

    public static IVersionNumberGenService getInstance(EnumHisVersionNumRule rule) {
        if (rule == EnumHisVersionNumRule.DEFAULT_RULE) {
            return DefaultVersionNumberGenService.getInstance();
        }
        return null;
    }
}
