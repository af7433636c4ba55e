// Stand-in for the platform's class EntityMetadataCache: entity types read from metadata/<number>.json on the classpath.
package kd.bos.entity;

import kd.bos.standin.MetadataReader;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return MetadataReader.getEntityType(entityNumber);
    }

    public static String getBizAppNumber(String entityNumber) {
        return MetadataReader.getEntityType(entityNumber).getBizAppNumber();
    }
}
