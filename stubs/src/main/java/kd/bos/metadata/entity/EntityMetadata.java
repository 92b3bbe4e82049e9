// Stand-in for the platform's EntityMetadata: the design-time metadata of an entity (passed along, never read here).
package kd.bos.metadata.entity;

public class EntityMetadata {
}
