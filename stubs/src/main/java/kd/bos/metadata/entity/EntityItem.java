// Stand-in for the platform's class EntityItem: one field of an entity's design metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {

    private final String key;

    public EntityItem(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
