/*
 * Consumes init-task messages from MQ. The body is a JSON string that is parsed into an
 * InitInParam, which then receives the acker, message id and resend flag and is passed to the
 * service InitServiceFactory picks for it. A body that cannot be parsed is discarded at once. If
 * the chosen service throws, the failure is logged with task id and batch number, and a failed
 * InitOutParam carrying the error text is published to hric_init_callback_queue. The message is
 * then discarded.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.business.util.HRBizLoggingUtil;
import kd.hr.hbp.common.enums.logging.HRLogParamEnum;
import kd.hr.hbp.common.enums.logging.HRLogTypeEnum;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRJSONUtils;

public class CommonInitConsumer implements MessageConsumer {
 //commonInit 启动任务
    private static final Log LOG = LogFactory.getLog(CommonInitConsumer.class);

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        InitInParam initInParam = null;
        // body入参为json字符串
        try {
            initInParam = this.parseBody(body);
            LinkedHashMap<String, String> logParamMap = getLogParamMap(initInParam);
            LOG.info(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_CONSUME, logParamMap)  + "consumer_start:" );

            // The acker, message id and resend flag are attached only after a successful parse, so
            // the handling service receives them inside the parameter object.
            initInParam.setAcker(messageAcker);
            initInParam.setMessageId(messageId);
            initInParam.setResend(resend);
        } catch (IOException ex) {
            LOG.error("parse body error, body : {} , message: {}", body, ex.getMessage());
            // A body that cannot be parsed cannot be routed to any service, so the message is
            // discarded and handling stops here.
            messageAcker.discard(messageId);
            return;
        }

        try {
            InitServiceFactory.getService(initInParam).handle(initInParam);
        } catch (Throwable ex) {
            LinkedHashMap<String, String> logParamMap = getLogParamMap(initInParam);
            LOG.error(HRBizLoggingUtil.genLogOutStr(HRLogTypeEnum.TYPE_INITMSG_CONSUME, logParamMap)  +",Other Exception:{}", ex);
            MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
            try {
                // If publishing the callback fails, the error is only logged and the message is
                // still discarded below.
                pub.publish(HRJSONUtils.toString(getInitOutParam(initInParam, ex)));
            } catch (IOException ioException) {
                LOG.error(ioException);
            } finally {
                pub.close();
            }
            messageAcker.discard(messageId);
        }


    }

    /**
     * Gives task id and batch number in insertion order for the log prefix; a null parameter
     * yields an empty map. Values are joined with an empty string, so a null id is logged as the
     * text null.
     */
    protected LinkedHashMap<String, String> getLogParamMap(InitInParam initInParam) {
        LinkedHashMap<String, String> logParamMap = new LinkedHashMap<>(16);

        if (initInParam == null) {
            return logParamMap;
        }

        logParamMap.put(HRLogParamEnum.PARAM_EXECTASKID.getKey(), initInParam.getExecTaskId() + "");
        logParamMap.put(HRLogParamEnum.PARAM_BATCHNUMBER.getKey(), initInParam.getBatchNumber() + "");
        return logParamMap;
    }

    private InitOutParam getInitOutParam(InitInParam initInParam, Throwable ex) {
        InitOutParam initOutParam = InitOutParam.getInstance();
        initOutParam.setBatchNumber(initInParam.getBatchNumber());
        initOutParam.setExecTaskId(initInParam.getExecTaskId());
        initOutParam.setSuccess(false);
        initOutParam.addExtendInfo("errorMsg", getErrorMessage(ex));
        return initOutParam;
    }

    /**
     * Joins the exception's own message with its direct cause's message. Example: message
     * "timeout" with cause "refused" gives "timeout,refused"; with no cause it gives "timeout,";
     * with only a cause message it gives "refused". Deeper causes are ignored.
     */
    private String getErrorMessage(Throwable ex) {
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
     * 从mq消息的body中解析出InitInParam
     */
    private InitInParam parseBody(Object body) throws IOException {
        // The body is expected to be a String of JSON whose keys map onto InitInParam's fields.
        return JSONUtils.cast((String) body, InitInParam.class);
    }
}
