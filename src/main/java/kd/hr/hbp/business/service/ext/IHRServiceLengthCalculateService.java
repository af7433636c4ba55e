/*
 * Extension point for the service length of employment relations (hrpi_empentrel): an implementation
 * writes servicelength into each given object. HRServiceLengthCalculateServiceImpl is the default.
 */
package kd.hr.hbp.business.service.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IHRServiceLengthCalculateService {

    /**
     * 计算用工关系服务时长，写入servicelength
     *
     * @param empentrelDys 用工关系
     */
    void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrelDys);
}
