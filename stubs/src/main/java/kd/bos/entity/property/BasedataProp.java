// Stand-in for the platform: a reference to a base data record (its id in the column).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    private final LongProp refIdProp = new LongProp();

    public BasedataProp() {
        refIdProp.setDbIgnore(true);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }

    /** The property `<name>_id` holding the referenced id. */
    public LongProp getRefIdProp() {
        return refIdProp;
    }
}
