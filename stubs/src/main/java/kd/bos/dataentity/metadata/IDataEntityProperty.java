// Stand-in for the platform: a property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getDisplayName();

    Class<?> getPropertyType();
}
