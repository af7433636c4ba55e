/*
 * Default service-length calculation of employment relations: the years from startdate to enddate
 * (to now while the relation lasts, i.e. enddate empty or still ahead) plus adjustlength, at the
 * scale of the servicelength field. servicelength is always set: a missing start date gives 0 plus the
 * adjustment.
 */
package kd.hr.hbp.business.service.ext;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.util.hr.HRBusinessDataUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HRServiceLengthCalculateServiceImpl implements IHRServiceLengthCalculateService {

    @Override
    public void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrelDys) {
        if (empentrelDys == null) {
            return;
        }
        Date now = HRDateTimeUtils.getNowDate();
        for (DynamicObject empentrel : empentrelDys) {
            Date endDate = empentrel.getDate("enddate");
            if (endDate == null || endDate.after(now)) {
                endDate = now;
            }
            empentrel.set("servicelength", HRBusinessDataUtil.getServiceLength(endDate,
                empentrel.getDate("startdate"), empentrel.getBigDecimal("adjustlength")));
        }
    }
}
