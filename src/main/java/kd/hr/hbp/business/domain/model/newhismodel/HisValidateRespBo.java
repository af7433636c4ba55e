/*
 * The outcome of one date check: whether it failed and why, the checked range, and for overlap
 * checks the pair of row indexes that clash (an index of 0 or more is an incoming row, a negative
 * one a stored version).
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import org.apache.commons.lang3.tuple.Pair;

public class HisValidateRespBo {

    /*** 是否校验失败*/
    private boolean error;

    /*** 校验信息*/
    private String msg;

    /*** 校验后的生失效日期*/
    private EffStartEndDateBo effStartEndDateBo;

    /*** 重叠的两行下标*/
    private Pair<Integer, Integer> rowPair;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public EffStartEndDateBo getEffStartEndDateBo() {
        return effStartEndDateBo;
    }

    public void setEffStartEndDateBo(EffStartEndDateBo effStartEndDateBo) {
        this.effStartEndDateBo = effStartEndDateBo;
    }

    public Pair<Integer, Integer> getRowPair() {
        return rowPair;
    }

    public void setRowPair(Pair<Integer, Integer> rowPair) {
        this.rowPair = rowPair;
    }
}
