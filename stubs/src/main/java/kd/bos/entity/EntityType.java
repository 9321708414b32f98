// Stand-in for the platform: an entity type (a form's record or an entry's row) and its table.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements IDataEntityType {
    private final String name;
    private final String displayName;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public EntityType(String name, String displayName, String alias) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The table, null for a form without one. */
    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return (ISimpleProperty) properties.get("id");
    }

    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
    }

    @Override
    public String toString() {
        return name;
    }
}
