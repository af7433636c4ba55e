/*
 * Declares an SdkModule in cloud hrmp, app hbp, grouping four form-plugin and operation-plugin
 * packages; the empty class only carries the annotation's metadata.
 */
package kd.hr.hbp.business.openservicehelper.basedata;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        cloud = "hrmp",
        app = "hbp",
        name = "kd.hbp.basetemplate",
        desc = "HR基础模型模板",
        includePackages = {
                "kd.hr.hbp.formplugin.web",
                "kd.hr.hbp.formplugin.web.template",
                "kd.hr.hbp.opplugin.web",
                "kd.hr.hbp.opplugin.validator"

        }
)
public class HRBaseDataModelModule implements Module {

}
