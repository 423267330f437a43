/*
 * Acknowledgment record holding only the last teleport data.
 */
package ac.boar.anticheat.ack.types;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.teleport.data.TeleportData;

public record VehicleClearAck(TeleportData lastTeleport) implements Acknowledgment {
}
