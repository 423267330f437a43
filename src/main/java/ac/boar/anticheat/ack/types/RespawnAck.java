package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;

/**
 * The player's own respawn, which ends its death once the client has seen it.
 */
public record RespawnAck() implements Acknowledgment {
}
