// Stand-in for CloudburstMC Protocol's InputInteractionModel: the client's touch interaction model.
package org.cloudburstmc.protocol.bedrock.data;

public enum InputInteractionModel {
    TOUCH,
    CROSSHAIR,
    CLASSIC
}
