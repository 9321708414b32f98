// Stand-in for the platform: opens a bill on a record (pkId) or on a new one.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public OperationStatus getStatus() {
        return status == null && pkId != null ? OperationStatus.EDIT : super.getStatus();
    }

    public BillOperationStatus getBillStatus() {
        return BillOperationStatus.valueOf(getStatus().name());
    }
}
