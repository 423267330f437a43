// Stand-in for CloudburstMC Protocol's EntityDataMap: an insertion-ordered map of entity metadata.
package org.cloudburstmc.protocol.bedrock.data.entity;

import java.util.AbstractMap;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LinkedHashMap-backed metadata map iterating in insertion order; typed get casts unchecked, and
 * getFlags gives null until putFlags runs.
 */
public final class EntityDataMap extends AbstractMap<EntityDataType<?>, Object> {
    private final Map<EntityDataType<?>, Object> map = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataType<T> type) {
        return (T) this.map.get(type);
    }

    public <T> void putType(EntityDataType<T> type, T value) {
        this.map.put(type, value);
    }

    public EnumMap<EntityFlag, Boolean> getFlags() {
        return this.get(EntityDataTypes.FLAGS);
    }

    public EnumMap<EntityFlag, Boolean> putFlags(EnumMap<EntityFlag, Boolean> flags) {
        this.map.put(EntityDataTypes.FLAGS, flags);
        return flags;
    }

    @Override
    public Object put(EntityDataType<?> key, Object value) {
        return this.map.put(key, value);
    }

    @Override
    public Object get(Object key) {
        return this.map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return this.map.containsKey(key);
    }

    @Override
    public Set<Entry<EntityDataType<?>, Object>> entrySet() {
        return this.map.entrySet();
    }
}
