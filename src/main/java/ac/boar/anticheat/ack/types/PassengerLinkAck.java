/*
 * Acknowledgment record for linking a rider and a vehicle, or for unlinking them when remove is
 * true.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;

public record PassengerLinkAck(long vehicleRuntimeId, long riderUniqueId, boolean riderIsPlayer,
                               boolean remove, float angularVelocity) implements Acknowledgment {
}
