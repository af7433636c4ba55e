/*
 * Wraps the array of LaterEventBo found by a later-event search, and stores and returns that array
 * as given, without a copy.
 */
package kd.hr.hbp.business.domain.model.newhismodel.event;

import java.util.Arrays;

import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;

/**
 * 查询后继事件对应的result
 */
public class HisSearchLaterEventResult {

    /** 所有后继事件BO*/
    private LaterEventBo[] laterEventBoList;

    public LaterEventBo[] getLaterEventBoList() {
        return laterEventBoList;
    }

    public void setLaterEventBoList(LaterEventBo[] laterEventBoList) {
        this.laterEventBoList = laterEventBoList;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element, or the text null when no array was set.
        return "HisSearchLaterEventResult{" +
                "laterEventBoList=" + Arrays.toString(laterEventBoList) +
                '}';
    }
}
