/*
 * One group of version tips (added, changed or deleted versions): version label to its tip text,
 * and a description of the group.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc;

import java.util.Map;

public class HisVersionCalcTipsData {

    /*** 版本号与提示信息*/
    private Map<String, String> data;

    /*** 描述*/
    private String description;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "HisVersionCalcTipsData{data=" + data + ", description='" + description + "'}";
    }
}
