// Stand-in for the platform's class TimeLineConfigAp: a form's timeline settings, read from the "TimeLineConfigAp" item of the form metadata.
package kd.bos.ext.hr.timeline.control;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class TimeLineConfigAp extends ControlAp<Object> {

    private final Map<String, Object> settings;

    public TimeLineConfigAp(Map<String, Object> settings) {
        this.settings = settings;
    }

    public String getTimeConstraintMode() {
        return (String) settings.get("timeConstraintMode");
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getLogicKey() {
        return (List<Map<String, Object>>) settings.get("logicKey");
    }

    public Boolean getStartDateLimit() {
        return Boolean.TRUE.equals(settings.get("startDateLimit"));
    }

    public Boolean getCover() {
        return Boolean.TRUE.equals(settings.get("cover"));
    }

    public Boolean getNeedTimerDealCurrent() {
        return Boolean.TRUE.equals(settings.get("needTimerDealCurrent"));
    }
}
