// Stand-in for the platform: the main entity type of a form, with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private final String dbRouteKey;

    public MainEntityType(String name, String displayName, String alias, String dbRouteKey) {
        super(name, displayName, alias);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** This type and its entries' types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<String, EntityType>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return all;
    }
}
