// Stand-in for the platform: a reference to a bill (its id in the column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class RefBillProp extends DynamicComplexProperty {
    public String getBillEntityId() {
        return getRefEntity();
    }
}
