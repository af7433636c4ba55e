/*
 * Declares the hcf SdkModule under cloud hrmp, app hbp; its includePackages names this same
 * package, and the class body is empty.
 */
package kd.hr.hbp.business.openservicehelper.hcf;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.hcf",
        desc = "候选人",
        includePackages = "kd.hr.hbp.business.openservicehelper.hcf"
)
@ExcludeFromJacocoGeneratedReport
public class HCFModule implements Module {


}
