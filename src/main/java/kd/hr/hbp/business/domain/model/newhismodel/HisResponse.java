/*
 * The envelope the history-model services answer with: the payload in data, plus a success flag
 * and an error message. A new response counts as successful, so a service that only sets data
 * reports success.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.io.Serializable;

public class HisResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /*** 是否成功*/
    private boolean success = true;

    /*** 错误信息*/
    private String errorMessage;

    /*** 返回数据*/
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "HisResponse{" +
                "success=" + success +
                ", errorMessage='" + errorMessage + '\'' +
                ", data=" + data +
                '}';
    }
}
