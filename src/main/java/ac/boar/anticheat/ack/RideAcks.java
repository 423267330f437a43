package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.EntityDeathAck;
import ac.boar.anticheat.ack.types.VehicleClearAck;
import ac.boar.anticheat.ack.types.VehicleSetAck;
import ac.boar.anticheat.player.BoarPlayer;

// Placeholder until the riding issue lands: starts, ends and kills rides.
public final class RideAcks {
    private RideAcks() {
    }

    public static void set(BoarPlayer player, VehicleSetAck ack) { }
    public static void clear(BoarPlayer player, VehicleClearAck ack) { }
    public static void death(BoarPlayer player, EntityDeathAck ack) { }
}
