/*
 * The result of one mid-table row in an init callback: whether it went through, the id of the
 * business record it became and a message.
 */
package kd.hr.hbp.common.init;

import java.io.Serializable;

public class InitOutMessage implements Serializable {

    private static final long serialVersionUID = -2790375606711525226L;

    private boolean success;

    private String bizId;

    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
