// Stand-in for CloudburstMC Protocol's PlayerAuthInputData: only the input flags this project reads.
package org.cloudburstmc.protocol.bedrock.data;

public enum PlayerAuthInputData {
    JUMPING,
    START_JUMPING,
    SNEAKING,
    START_SNEAKING,
    UP,
    PADDLE_LEFT,
    PADDLE_RIGHT,
    IN_CLIENT_PREDICTED_IN_VEHICLE,
    VERTICAL_COLLISION,
    HANDLED_TELEPORT,
    START_GLIDING,
    STOP_GLIDING
}
