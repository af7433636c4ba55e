// Stand-in for the platform's class OperateErrorInfo: an error of an operation, with the key of the row it concerns.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

    private final Object pkValue;

    public OperateErrorInfo(String message, Object pkValue) {
        super(message);
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
