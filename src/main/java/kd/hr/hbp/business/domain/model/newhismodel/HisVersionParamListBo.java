/*
 * Wraps several HisVersionParamBo entries with batch-level settings: the main entity number, the
 * main bo id, the event id, and the effImmediately and atomicTrans flags. Those flags default to
 * true and false, as on each element. Each element keeps its own copies of the flags and ids, and
 * this class never pushes its values down into the list. The two levels can therefore differ
 * unless the caller sets them alike.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 多版本资料插入相关数据,批量事务控制推荐使用本类
 **/
@SdkPublic
public class HisVersionParamListBo {

    /**
     * 是否立即生效
     */
    private boolean effImmediately  = true;
    /**
     * 是否原子性事务
     */
    private boolean atomicTrans = false;
    /**
     * 主档实体编码
     */
    private String mainEntityNumber;
    /**
     * 主档id
     */
    private Long mainBoId;
    /**
     * 核准事件id
     */
    private Long eventId;
    /**
     * 多版本资料BO
     */
    private List<HisVersionParamBo> listHisVersionParamBo;

    /**
     * Defaults to true; with no explicit constructor, the field initialiser supplies this value
     * for every new instance.
     */
    public boolean isEffImmediately() {
        return effImmediately;
    }

    public void setEffImmediately(boolean effImmediately) {
        this.effImmediately = effImmediately;
    }

    /**
     * Defaults to false, independent of the atomicTrans value on each list element.
     */
    public boolean isAtomicTrans() {
        return atomicTrans;
    }

    public void setAtomicTrans(boolean atomicTrans) {
        this.atomicTrans = atomicTrans;
    }

    public String getMainEntityNumber() {
        return mainEntityNumber;
    }

    public void setMainEntityNumber(String mainEntityNumber) {
        this.mainEntityNumber = mainEntityNumber;
    }

    public Long getMainBoId() {
        return mainBoId;
    }

    public void setMainBoId(Long mainBoId) {
        this.mainBoId = mainBoId;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    /**
     * Returns the list itself, which is null until set.
     */
    public List<HisVersionParamBo> getListHisVersionParamBo() {
        return listHisVersionParamBo;
    }

    public void setListHisVersionParamBo(List<HisVersionParamBo> listHisVersionParamBo) {
        this.listHisVersionParamBo = listHisVersionParamBo;
    }

    /**
     * Every element prints through HisVersionParamBo.toString, so a large batch produces long
     * output that includes each element's rows.
     */
    @Override
    public String toString() {
        return "HisVersionParamListBo{" +
                "effImmediately=" + effImmediately +
                ", atomicTrans=" + atomicTrans +
                ", mainEntityNumber='" + mainEntityNumber + '\'' +
                ", mainBoId=" + mainBoId +
                ", eventId=" + eventId +
                ", listHisVersionParamBo=" + listHisVersionParamBo +
                '}';
    }
}
