// Stand-in for the platform: an entry (rows of a child entity).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private EntityType itemType;

    public EntryProp() {
        super(DynamicObjectCollection.class);
    }

    /** The entry's own entity type (table with fentryid, fid, fseq). */
    public EntityType getItemType() {
        return itemType;
    }

    public void setItemType(EntityType itemType) {
        this.itemType = itemType;
    }
}
