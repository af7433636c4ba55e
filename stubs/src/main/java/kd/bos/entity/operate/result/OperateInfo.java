// Stand-in for the platform's class OperateInfo: one message of an operation's result.
package kd.bos.entity.operate.result;

public class OperateInfo {

    private final String message;

    public OperateInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
