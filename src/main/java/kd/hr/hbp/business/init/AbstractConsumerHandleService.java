/*
 * Runs one initialization message end to end. handle takes the acker and message id off the
 * incoming parameter and builds an output parameter carrying the task id and batch number. It then
 * calls, by reflection, the no-argument method of this instance named in the parameter, inside a
 * required transaction. That method may answer the message itself through ack, deny or discard,
 * which share the messageStatus field. Unless it denied or discarded, the output is published as
 * JSON to the callback queue, either inside the database transaction or directly. Any throwable
 * marks the transaction for rollback, publishes a failure with the root cause's trace, and
 * discards the message unless the invoked method has already answered it.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.business.util.HRBizLoggingUtil;
import kd.hr.hbp.common.enums.logging.HRLogParamEnum;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkService;

import org.apache.commons.lang3.reflect.MethodUtils;

@SdkService(name = "初始化中心消息统一处理类")
public abstract class AbstractConsumerHandleService implements IInitDomainDataService {

    private static Log LOG = LogFactory.getLog(AbstractConsumerHandleService.class);

    /**
     * 初始业务方法入参
     */
    private InitInParam initInParam;

    /**
     * 初始业务方法出参
     */
    private InitOutParam initOutParam;

    /**
     * 消息状态
     */
    private String messageStatus;
    /**
     * Status codes; an empty messageStatus means the message has not been answered. Once set, it
     * never changes, because ack, deny and discard each move it only from empty.
     */
    private static String MESSAGE_STATUS_ACK = "A";
    private static String MESSAGE_STATUS_DENY = "B";
    private static String MESSAGE_STATUS_DISCARD = "C";

    /**
     * 消息应答类
     */
    private MessageAcker acker;

    /**
     * Taken from the input parameter in doInitInParam, written into every log line, and passed to
     * every acker call.
     */
    private String messageId;

    /**
     * When true, a successful result is published inside the database transaction of the entity's
     * route; when false, it is published at once. Because the flag is read only after
     * invokeMethod, the invoked business method can still switch it through setUseTranscationMsg.
     */
    private boolean useTranscationMsg = true;

    @Override
    public void handle(InitInParam initInParam) throws InvocationTargetException, IOException {
        // Must run first: doInitOutParam and getLogParamMap read initInParam, and the log map also
        // reads the messageId stored here.
        this.initInParam = doInitInParam(initInParam);
        // 日志格式化
        LOG.info(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, getLogParamMap()));
        // 初始化出参
        doInitOutParam();

        // Closed in the finally block on every path, including the early returns after deny or
        // discard.
        MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp",
                "hric_init_callback_queue");
        // 业务处理和事务消息要在同一个事务中处理
        TXHandle tx = TX.required();
        LinkedHashMap<String, String> logParamMap = getLogParamMap();
        try {
            // 反射触发对应初始化业务方法
            invokeMethod();
            // A deny or discard from the invoked method means the message is already answered, so
            // no callback is sent; an ack does not stop publishing.
            if (MESSAGE_STATUS_DENY.equals(messageStatus)) {
                LOG.info(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",biz deny message");
                return;
            }
            if (MESSAGE_STATUS_DISCARD.equals(messageStatus)) {
                LOG.warn(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",biz discard message");
                return;
            }
            // 业务处理成功，发送消息到初始化中心回调队列
            if (useTranscationMsg) {
                // The business method can mark the transaction for rollback without throwing. A
                // transactional publish would then be rolled back with it, so the failure and
                // trace id are published directly instead.
                if (tx.isRollback()) {
                    String message = String.format(Locale.ROOT,
                        ResManager.loadKDString("业务处理异常事务已回滚，traceid=%1$s", "AbstractConsumerHandleService_0",
                            "hrmp-hbp-business", new Object[] {}),
                        RequestContext.get().getTraceId());
                    initOutParam.setSuccess(false);
                    initOutParam.addExtendInfo("errorMsg", message);
                    pub.publish(HRJSONUtils.toString(initOutParam));
                    LOG.info(
                        HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",send_transcation_msg_rollback,traceid={}",
                        RequestContext.get().getTraceId());
                    return;
                }
                // The route key of the entity named in the input parameter selects the database,
                // tying the callback to the same transaction as the business writes.
                pub.publishInDbTranscation(EntityMetadataCache.getDataEntityType(initInParam.getEntityNumber()).getDBRouteKey(),
                    HRJSONUtils.toString(initOutParam));
                LOG.info(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",send_transcation_msg_success");
            } else {
                pub.publish(HRJSONUtils.toString(initOutParam));
                LOG.info(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",send_msg_success");
            }
        } catch (Throwable throwable) {
            // 标记事务回滚
            tx.markRollback();
            // Unwraps to the innermost cause, so an exception thrown inside the reflected method
            // is reported instead of its InvocationTargetException wrapper.
            Throwable targetThrowable = getTargetEx(throwable);
            LOG.error(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_SEND, logParamMap) + ",error:{}", targetThrowable);
            initOutParam.setSuccess(false);
            initOutParam.addExtendInfo("errorMsg", getStackTraceString(targetThrowable));
            // Sent with plain publish, since the transaction has just been marked for rollback.
            pub.publish(HRJSONUtils.toString(initOutParam));
            // 丢弃消息, unless the business method has already answered it itself
            if (HRStringUtils.isEmpty(messageStatus)) {
                acker.discard(messageId);
            }
            return;
        } finally {
            // Ends the transaction according to its rollback mark, before the publisher is closed.
            tx.close();
            pub.close();
        }
    }

    /**
     * 获取日志格式化map
     */
    @SdkInternal
    protected LinkedHashMap<String, String> getLogParamMap() {
        // Values are joined with an empty string, so a null message id is logged as the text null.
        LinkedHashMap<String, String> logParamMap = new LinkedHashMap<>(16);
        logParamMap.put(HRLogParamEnum.PARAM_EXECTASKID.getKey(), initInParam.getExecTaskId() + "");
        logParamMap.put(HRLogParamEnum.PARAM_BATCHNUMBER.getKey(), initInParam.getBatchNumber() + "");
        logParamMap.put(HRLogParamEnum.PARAM_MESSAGEID.getKey(), messageId + "");
        return logParamMap;
    }

    @SdkInternal
    protected void setUseTranscationMsg(boolean useTranscationMsg) {
        this.useTranscationMsg = useTranscationMsg;
    }

    private String getErrorMessage(Exception ex) {
        StringBuilder sb = new StringBuilder();
        if (Objects.nonNull(ex.getMessage())) {
            sb.append(ex.getMessage());
            sb.append(",");
        }
        if (Objects.nonNull(ex.getCause()) && Objects.nonNull(ex.getCause().getMessage())) {
            sb.append(ex.getCause().getMessage());
        }
        return sb.toString();
    }

    /**
     * Recurses to the innermost cause, then renders the trace id, that cause's message and its
     * stack frames, one per line.
     */
    private static String getStackTraceString(Throwable throwable) {
        if (throwable.getCause() != null) {
            return getStackTraceString(throwable.getCause());
        } else {
            final StringBuilder sb = new StringBuilder("traceId:");
            //set traceId
            sb.append(RequestContext.get().getTraceId()).append('\n');
            //set message
            sb.append("message:").append(throwable.getMessage()).append('\n');
            //set stackTrace
            for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                // Stops once the text passes 8000 characters, so the result can exceed that by at
                // most one frame line.
                if (sb.length() > 8000) {
                    break;
                }
                sb.append(stackTraceElement).append('\n');
            }
            return sb.toString();
        }

    }

    /**
     * Follows getCause down the chain; a throwable with no cause is returned itself.
     */
    private static Throwable getTargetEx(Throwable ex) {
        if (ex.getCause() == null) {
            return ex;
        }
        return getTargetEx(ex.getCause());
    }

    @SdkInternal
    protected InitInParam doInitInParam(InitInParam initInParam) {
        // An override must still set acker and messageId, since ack, deny, discard and the failure
        // path in handle all use them.
        acker = initInParam.getAcker();
        messageId = initInParam.getMessageId();
        // After the copy, the parameter no longer carries the acker.
        initInParam.setAcker(null);
        return initInParam;
    }

    @SdkInternal
    protected void doInitOutParam() {
        // 初始化出参对象
        initOutParam = InitOutParam.getInstance();
        // The callback result carries the same task id and batch number as the incoming message.
        initOutParam.setExecTaskId(initInParam.getExecTaskId());
        initOutParam.setBatchNumber(initInParam.getBatchNumber());
    }

    /**
     * 根据方法名反射调用实现类方法
     */
    private void invokeMethod() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        // A missing method throws NoSuchMethodException, which handle turns into a failure
        // callback and a discard.
        MethodUtils.invokeMethod(this, initInParam.getMethod());
    }

    @SdkInternal
    protected InitInParam getInitInParam() {
        return initInParam;
    }

    @SdkInternal
    protected InitOutParam getInitOutParam() {
        return initOutParam;
    }

    /**
     * A replacement object replaces the task id and batch number set by doInitOutParam unless it
     * sets them itself.
     */
    @SdkInternal
    protected void setInitOutParam(InitOutParam initOutParam) {
        this.initOutParam = initOutParam;
    }

    /**
     * 拒绝本次消息
     */
    @SdkInternal
    protected void deny() {
        // Repeating deny does nothing; calling it after ack or discard throws KDBizException.
        if (MESSAGE_STATUS_DENY.equals(messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_DENY;
            acker.deny(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + messageStatus);
        }


    }

    /**
     * 确认消费完成
     */
    @SdkInternal
    protected void ack() {
        // Repeating ack does nothing; after deny or discard it throws. An ack still lets handle
        // publish the result.
        if (MESSAGE_STATUS_ACK.equals(messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_ACK;
            acker.ack(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + messageStatus);
        }
    }

    /**
     * 丢弃本次消息
     */
    @SdkInternal
    protected void discard() {
        // Repeating discard does nothing; after ack or deny it throws, and handle then skips
        // publishing.
        if (MESSAGE_STATUS_DISCARD.equals(messageStatus)) {
            return;
        }
        if (HRStringUtils.isEmpty(messageStatus)) {
            this.messageStatus = MESSAGE_STATUS_DISCARD;
            acker.discard(this.messageId);
        } else {
            throw new KDBizException("message already response, status:" + messageStatus);
        }
    }
}
