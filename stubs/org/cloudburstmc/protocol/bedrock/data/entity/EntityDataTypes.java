// Stand-in for CloudburstMC Protocol's EntityDataTypes: only the metadata keys this project uses.
package org.cloudburstmc.protocol.bedrock.data.entity;

import java.util.EnumMap;

import org.cloudburstmc.math.vector.Vector3f;

/**
 * Keys carry only a name; without equals on EntityDataType, map lookups match these instances by
 * identity.
 */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> CONTROLLING_RIDER_SEAT_INDEX = new EntityDataType<>("CONTROLLING_RIDER_SEAT_INDEX");
    public static final EntityDataType<Float> WIDTH = new EntityDataType<>("WIDTH");
    public static final EntityDataType<Float> HEIGHT = new EntityDataType<>("HEIGHT");
    public static final EntityDataType<Float> SCALE = new EntityDataType<>("SCALE");
    public static final EntityDataType<Boolean> IS_BUOYANT = new EntityDataType<>("IS_BUOYANT");
    public static final EntityDataType<String> BUOYANCY_DATA = new EntityDataType<>("BUOYANCY_DATA");
    public static final EntityDataType<EnumMap<EntityFlag, Boolean>> FLAGS = new EntityDataType<>("FLAGS");
    public static final EntityDataType<Vector3f> SEAT_OFFSET = new EntityDataType<>("SEAT_OFFSET");

    private EntityDataTypes() {
    }
}
