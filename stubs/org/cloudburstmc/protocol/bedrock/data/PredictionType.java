// Stand-in for CloudburstMC Protocol's PredictionType: what a movement correction puts back.
package org.cloudburstmc.protocol.bedrock.data;

public enum PredictionType {
    VEHICLE
}
