/*
 * Returns three results from an init step at once: whether the history library is on, whether the
 * data is multi-version base data, and a QFilter to apply. The two boolean flags start false and
 * the filter starts null until the setters run.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

/**
 * 基类init方法返回参数
 **/
@SdkPublic
public class HisInitReturnBo {

    /**
     * 是否开启历史库
     */
    private boolean hisModel;
    /**
     * 是否是多版本基础资料
     */
    private boolean isF7Version;
    /**
     * 过滤条件
     */
    private QFilter qFilter;

    /**
     * The flags start as Java's default false and qFilter starts null, so a bare instance reports
     * both history features as off.
     */
    public HisInitReturnBo(){
        super();
    }

    /**
     * 返回是否开启历史库
     */
    public boolean isHisModel() {
        return hisModel;
    }

    /**
     * 设置是否开启历史库
     */
    public void setHisModel(boolean hisModel) {
        this.hisModel = hisModel;
    }

    /**
     * 返回是否是多版本基础资料
     */
    public boolean isF7Version() {
        return isF7Version;
    }

    /**
     * 设置是否是多版本基础资料
     */
    public void setF7Version(boolean f7Version) {
        isF7Version = f7Version;
    }

    /**
     * 返回过滤条件
     */
    public QFilter getqFilter() {
        // Returns null when no filter was set, so callers adding it to a query need to check for
        // that first.
        return qFilter;
    }

    /**
     * 设置过滤条件
     */
    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    @Override
    public String toString() {
        // A null qFilter appears as the text null, because string concatenation renders null
        // references that way.
        return "HisInitReturnBo{" +
                "hisModel=" + hisModel +
                ", isF7Version=" + isF7Version +
                ", qFilter=" + qFilter +
                '}';
    }
}
