/*
 * What the version calculation needs to know about a business object's finished init: the init statuses
 * of its non-current rows and the first effective date of its current row.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Date;
import java.util.Set;

public class HisVersionCalcNoInitResult {

    /*** 非当前版本的初始化状态*/
    private Set<String> setResult;

    /*** 当前版本的首次生效日期*/
    private Date firstEffDate;

    public Set<String> getSetResult() {
        return setResult;
    }

    public void setSetResult(Set<String> setResult) {
        this.setResult = setResult;
    }

    public Date getFirstEffDate() {
        return firstEffDate;
    }

    public void setFirstEffDate(Date firstEffDate) {
        this.firstEffDate = firstEffDate;
    }
}
