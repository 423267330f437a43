// Stand-in for CloudburstMC Protocol's InputMode: the client's input device.
package org.cloudburstmc.protocol.bedrock.data;

public enum InputMode {
    UNDEFINED,
    MOUSE,
    TOUCH,
    GAMEPAD,
    MOTION_CONTROLLER
}
