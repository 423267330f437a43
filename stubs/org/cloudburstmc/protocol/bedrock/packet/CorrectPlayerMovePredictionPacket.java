// Stand-in for CloudburstMC Protocol's CorrectPlayerMovePredictionPacket: a plain data holder with only the fields this project sends.
package org.cloudburstmc.protocol.bedrock.packet;

import lombok.Data;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.protocol.bedrock.data.PredictionType;

@Data
public class CorrectPlayerMovePredictionPacket implements BedrockPacket {
    private Vector3f position;
    private Vector3f delta;
    /** x pitch, y yaw of the vehicle. */
    private Vector2f vehicleRotation;
    private boolean onGround;
    private long tick;
    private PredictionType predictionType;
}
