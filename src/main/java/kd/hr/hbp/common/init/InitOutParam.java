/*
 * The callback of one init step, published as JSON to the init centre: task and batch, whether the
 * step succeeded (true unless a step says otherwise), the result per mid-table row id and extra
 * information such as "errorMsg". getInstance gives a new object each time, one per message.
 */
package kd.hr.hbp.common.init;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam implements Serializable {

    private static final long serialVersionUID = 3461977146436580263L;

    private Long execTaskId;

    private Long batchNumber;

    private boolean success = true;

    private Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    private Map<String, String> extendInfo = new LinkedHashMap<>();

    public static InitOutParam getInstance() {
        return new InitOutParam();
    }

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

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, InitOutMessage> getData() {
        return data;
    }

    public void setData(Map<Long, InitOutMessage> data) {
        this.data = data;
    }

    public Map<String, String> getExtendInfo() {
        return extendInfo;
    }

    public void addExtendInfo(String key, String value) {
        extendInfo.put(key, value);
    }

    /** Records mid-table row midId as saved into business record bizId. */
    public void addSuccessMsg(Long midId, String bizId, String message) {
        InitOutMessage outMessage = new InitOutMessage();
        outMessage.setSuccess(true);
        outMessage.setBizId(bizId);
        outMessage.setMessage(message);
        data.put(midId, outMessage);
    }

    /** Records mid-table row midId as failed with the message. */
    public void addErrorMsg(Long midId, String message) {
        InitOutMessage outMessage = new InitOutMessage();
        outMessage.setSuccess(false);
        outMessage.setMessage(message);
        data.put(midId, outMessage);
    }
}
