// Stand-in for CloudburstMC Protocol's AddEntityPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.AttributeData;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityDataMap;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityLinkData;

@Data
public class AddEntityPacket implements BedrockPacket {
    private long runtimeEntityId;
    private long uniqueEntityId;
    private String identifier;
    private Vector3f position;
    private Vector3f motion;
    /** x pitch, y yaw. */
    private Vector2f rotation;
    private float headRotation;
    private final EntityDataMap metadata = new EntityDataMap();
    private final List<AttributeData> attributes = new ArrayList<>();
    private final List<EntityLinkData> entityLinks = new ArrayList<>();
}
