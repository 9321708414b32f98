// Stand-in for the platform: the rows of an entry (or a query's records), all of one entity type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient EntityType itemType;
    private final transient Object parent;

    public DynamicObjectCollection(EntityType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public EntityType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    /** Appends a new row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
