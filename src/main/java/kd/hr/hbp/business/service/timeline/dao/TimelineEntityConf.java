/*
 * Holds the timeline settings of one entity: the mode, the logic-key fields that group records
 * into one timeline, and three switches. TimelineService.getEntityConfig fills it from form
 * metadata, and TimelineHandlerFactory reads the mode to choose a handler. It is Serializable and
 * carries a fixed serialVersionUID.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.io.Serializable;
import java.util.Set;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>单个实体中各类型时间轴参数
 *
 */
@SdkPublic
public class TimelineEntityConf implements Serializable {

    private static final long serialVersionUID = 4975818274227658672L;

    /** 逻辑键字段 **/
    private Set<String> logicKey;

    /** 模式 **/
    private TimelineModelTypeEnum modelTypeEnum;

    /** 是否进行‘时间起点在上一条时间终点之前’的校验 **/
    private Boolean startDateLimit = false;

    /** 是否直接进行覆盖保存 **/
    private Boolean cover = false;

    /** 是否处理 “当前” 数据，默认进行处理 **/
    private Boolean needTimerDealCurrent = true;

    /**
     * Only the mode and logic key are set here. The set is stored as given, so later changes to it
     * by the caller show through getLogicKey.
     */
    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum, Set<String> logicKey){
        this.modelTypeEnum = modelTypeEnum;
        this.logicKey = logicKey;
    }


    public Set<String> getLogicKey() {
        return logicKey;
    }

    public void setLogicKey(Set<String> logicKey) {
        this.logicKey = logicKey;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }

    public void setModelTypeEnum(TimelineModelTypeEnum modelTypeEnum) {
        this.modelTypeEnum = modelTypeEnum;
    }

    public Boolean getStartDateLimit() {
        return startDateLimit;
    }

    public void setStartDateLimit(Boolean startDateLimit) {
        this.startDateLimit = startDateLimit;
    }

    public Boolean getCover() {
        return cover;
    }

    public void setCover(Boolean cover) {
        this.cover = cover;
    }

    public Boolean getNeedTimerDealCurrent() {
        return needTimerDealCurrent;
    }

    public void setNeedTimerDealCurrent(Boolean needTimerDealCurrent) {
        this.needTimerDealCurrent = needTimerDealCurrent;
    }

    /**
     * Lists every setting, which makes the whole configuration readable in a single log line.
     */
    @Override
    public String toString() {
        return "TimelineEntityConf{" +
                "logicKey=" + logicKey +
                ", modelTypeEnum=" + modelTypeEnum +
                ", startDateLimit=" + startDateLimit +
                ", cover=" + cover +
                ", needTimerDealCurrent=" + needTimerDealCurrent +
                '}';
    }

}
