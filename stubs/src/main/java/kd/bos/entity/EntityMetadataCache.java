// Stand-in for the platform's EntityMetadataCache: entity types read from the metadata files (standin.Metadata).
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.get(entityName);
    }
}
