/*
 * Declares an SdkModule under cloud hrmp, app hbp, covering the servicehelper package and the
 * query form-plugin package; the class carries only the annotation.
 */
package kd.hr.hbp.business.openservicehelper.multientityquery;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.serviceHelper",
        desc = "HR领域serviceHelper",
        includePackages = {
                "kd.hr.hbp.business.servicehelper",
                "kd.hr.hbp.formplugin.web.query"
        }
)
public class HRQueryEntityModule implements Module {

}
