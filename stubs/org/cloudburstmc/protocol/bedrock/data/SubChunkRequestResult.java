// Stand-in for CloudburstMC Protocol's SubChunkRequestResult: the outcome of one requested sub-chunk.
package org.cloudburstmc.protocol.bedrock.data;

public enum SubChunkRequestResult {
    SUCCESS,
    CHUNK_NOT_FOUND,
    INVALID_DIMENSION,
    PLAYER_NOT_FOUND,
    Y_INDEX_OUT_OF_BOUNDS,
    SUCCESS_ALL_AIR
}
