/*
 * Picks the timeline handler for a form from the model type in a TimelineEntityConf. The three
 * public entry points differ only in the fromOp flag, the fromSDK flag and the log event id they
 * pass. All of them delegate to one private dispatcher that builds a new handler on every call.
 */
package kd.hr.hbp.business.service.timeline;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

/**
 * @Description 提供各类型时间轴处理类
 */
public class TimelineHandlerFactory {

    public static ITimelineHandler getTimelineHandler(String formID, TimelineEntityConf config){
        return getTimelineHandler(formID, config, false, false, null);
    }

    /**
     * 由SDK调用时执行
     */
    public static ITimelineHandler getTimelineHandlerForSDK(String formID, TimelineEntityConf config){
        return getTimelineHandler(formID, config, false, true, null);
    }

    /**
     * 由op调用
     * @param logEventId 日志事件id
     */
    public static ITimelineHandler getTimelineHandlerForOp(String formID, TimelineEntityConf config, Long logEventId){
        return getTimelineHandler(formID, config, true, false, logEventId);
    }

    private static ITimelineHandler getTimelineHandler(String formID, TimelineEntityConf config,
                                                       boolean fromOp, boolean fromSDK, Long logEventId){
        // The model type alone chooses the handler, and a null or unmatched type ends in
        // KDBizException. A null config fails here with a NullPointerException. The
        // INTERRUPTION_OVERLAP handler receives only formID and fromOp, so config, fromSDK and
        // logEventId never reach it.
        if(config.getModelTypeEnum() == TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP){
            return new NoIntervalNoOverlapHandler(formID, config, fromOp, fromSDK, logEventId);
        }else if(config.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP){
            return new IntervalAndNoOverlapHandler(formID, config, fromOp, fromSDK, logEventId);
        }else if(config.getModelTypeEnum() == TimelineModelTypeEnum.INTERRUPTION_OVERLAP){
            return new IntervalAndOverlapHandler(formID, fromOp);
        }else{
            throw new KDBizException("Have no TimeLineHandler: " + config.getModelTypeEnum());
        }
    }
}
