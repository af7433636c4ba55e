package kd.hr.hbp.business.openservicehelper.timeline;

import kd.sdk.annotation.SdkModule;

/**
 * HR 时间轴模型-SDK包Module定义
 */
@SdkModule(cloud = "hrmp", app = "hbp", name = "kd.hbp.timeline",
        desc = "HR时间轴模型", includePackages = {
        "kd.hr.hbp.business.service.timeline",
        "kd.hr.hbp.business.domain.model.timeline",
        "kd.hr.hbp.common.constants.timeline",
        "kd.hr.hbp.common.api"})
public class HRTimelineModule {

}
