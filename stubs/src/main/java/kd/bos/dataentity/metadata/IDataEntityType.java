// Stand-in for the platform's IDataEntityType: an entity type that can create empty instances.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    Object createInstance();
}
