/*
 * An init task as the init centre sends it: the task and batch, the target entity, the step to run
 * (the name of a public no-argument method of the init service), the scene and free parameters
 * such as "isSelected" or "InitTemp$groupFields". It is read from the message's JSON body; the
 * consumer then attaches the acker, message id and resend flag, which are never written to JSON.
 */
package kd.hr.hbp.common.init;

import java.io.Serializable;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.mq.MessageAcker;

public class InitInParam implements Serializable {

    private static final long serialVersionUID = 6208414513553710431L;

    private Long execTaskId;

    private Long batchNumber;

    private String entityNumber;

    private String method;

    private InitSceneEnum scene;

    private Map<String, Object> other;

    private String messageId;

    private boolean resend;

    @JsonIgnore
    private transient MessageAcker acker;

    public Long getExecTaskId() {
        return execTaskId;
    }

    public void setExecTaskId(Long execTaskId) {
        this.execTaskId = execTaskId;
    }

    public Long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(Long batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public InitSceneEnum getScene() {
        return scene;
    }

    public void setScene(InitSceneEnum scene) {
        this.scene = scene;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public boolean isResend() {
        return resend;
    }

    public void setResend(boolean resend) {
        this.resend = resend;
    }

    @JsonIgnore
    public MessageAcker getAcker() {
        return acker;
    }

    @JsonIgnore
    public void setAcker(MessageAcker acker) {
        this.acker = acker;
    }
}
