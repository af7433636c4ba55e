package kd.hr.hbp.business.openservicehelper.search;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * HR 智能搜索-SDK包Module定义
 */
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.hrsmartsearch",
        desc = "HR智能搜索", includePackages = {/**核心包*/
        "kd.hr.hbp.business.service.smartsearch",
        "kd.hr.hbp.common.model.smartsearch","kd.hr.hbp.common.enums.smartsearch"})
public class HRSmartSearchModule implements Module {
}
