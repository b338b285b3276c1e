// Stand-in for the platform's entity property (a field of an entity's metadata).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
