/*
 * The envelope an HR API returns: whether it succeeded, a result code, an error message and the
 * data. A failure built from a data object keeps the data and takes its text as the error message,
 * so a caller that only passes the message on (e.g. the init framework) still reports what failed.
 */
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String code;

    private String errorMessage;

    private T data;

    public HrApiResponse(boolean success, String code, String errorMessage, T data) {
        this.success = success;
        this.code = code;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public static <T> HrApiResponse<T> success(T data) {
        return new HrApiResponse<>(true, EnumResponseCode.SUCCESS.getCode(), null, data);
    }

    public static <T> HrApiResponse<T> fail(String errorMessage) {
        return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), errorMessage, null);
    }

    public static <T> HrApiResponse<T> fail(T data) {
        return new HrApiResponse<>(false, EnumResponseCode.FAIL.getCode(), String.valueOf(data), data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HrApiResponse{success=" + success + ", code='" + code + "', errorMessage='" + errorMessage
            + "', data=" + data + '}';
    }
}
