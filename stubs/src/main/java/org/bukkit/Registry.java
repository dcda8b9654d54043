// Stand-in for the Paper API: the entity types, found by their keys.
package org.bukkit;

import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.EntityType;

public interface Registry<T> extends Iterable<T> {
    Registry<EntityType> ENTITY_TYPE = new Registry<>() {
        public EntityType get(NamespacedKey key) {
            for (EntityType type : EntityType.values()) { if (type.getKey().equals(key)) return type; }
            return null;
        }

        public Iterator<EntityType> iterator() { return List.of(EntityType.values()).iterator(); }
    };
    T get(NamespacedKey key);
}
