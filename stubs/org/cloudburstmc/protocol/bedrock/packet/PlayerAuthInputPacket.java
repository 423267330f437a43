// Stand-in for CloudburstMC Protocol's PlayerAuthInputPacket: a plain data holder with only the fields this project reads.
package org.cloudburstmc.protocol.bedrock.packet;

import java.util.EnumSet;
import java.util.Set;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.InputInteractionModel;
import org.cloudburstmc.protocol.bedrock.data.InputMode;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

@Data
public class PlayerAuthInputPacket implements BedrockPacket {
    private final Set<PlayerAuthInputData> inputData = EnumSet.noneOf(PlayerAuthInputData.class);
    private Vector3f position;
    private Vector3f delta;
    /** x pitch, y yaw, z head yaw. */
    private Vector3f rotation;
    private Vector2f motion;
    private Vector2f vehicleRotation;
    private long predictedVehicle;
    private InputInteractionModel inputInteractionModel;
    private InputMode inputMode;
    private long tick;
}
