/*
 * What a timeline SDK call changed: the ids of the rows it added, of the rows it modified and of the
 * rows it deleted.
 */
package kd.hr.hbp.common.constants.timeline.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimelineResultInfo implements Serializable {

    private static final long serialVersionUID = -3183502441571839215L;

    private List<Long> idsOfAdd = new ArrayList<>();

    private List<Long> idsOfModify = new ArrayList<>();

    private List<Long> idsOfDel = new ArrayList<>();

    public List<Long> getIdsOfAdd() {
        return idsOfAdd;
    }

    public void setIdsOfAdd(List<Long> idsOfAdd) {
        this.idsOfAdd = idsOfAdd;
    }

    public List<Long> getIdsOfModify() {
        return idsOfModify;
    }

    public void setIdsOfModify(List<Long> idsOfModify) {
        this.idsOfModify = idsOfModify;
    }

    public List<Long> getIdsOfDel() {
        return idsOfDel;
    }

    public void setIdsOfDel(List<Long> idsOfDel) {
        this.idsOfDel = idsOfDel;
    }
}
