// Stand-in for the platform: a property referring to a record of another entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class DynamicComplexProperty extends DynamicProperty {
    private String refEntity;

    public DynamicComplexProperty() {
        super(DynamicObject.class);
    }

    protected String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(refEntity);
    }
}
