// Stand-in for CloudburstMC Protocol's PlayerActionType: only the player action this project reacts to.
package org.cloudburstmc.protocol.bedrock.data;

public enum PlayerActionType {
    DIMENSION_CHANGE_SUCCESS
}
