// Stand-in for the platform: an operation invoked on a form (key and type from the form's metadata).
package kd.bos.form.operate;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
