// Stand-in for the host platform: entity types by name, read from the metadata in src/main/resources.
package kd.bos.entity;

import kd.bos.devhost.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.entityType(entityName);
    }
}
