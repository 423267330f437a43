package ac.boar.anticheat.ack;

import ac.boar.anticheat.ack.types.EntityDeathAck;
import ac.boar.anticheat.ack.types.VehicleClearAck;
import ac.boar.anticheat.ack.types.VehicleSetAck;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.BoatTakeoverTransition;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;
import ac.boar.anticheat.teleport.data.TeleportData;
import ac.boar.anticheat.util.math.Vec3;

/**
 * Starts, ends and kills the player's ride once the client has seen the change.
 */
public final class RideAcks {
    private RideAcks() {
    }

    /**
     * The player now rides the vehicle. The same vehicle keeps its ride state, so a re-sent link
     * only refreshes the role; any other vehicle starts a fresh ride.
     */
    public static void set(BoarPlayer player, VehicleSetAck ack) {
        EntityCache mount = player.compensatedWorld.getEntity(ack.vehicleRuntimeId());
        VehicleData ride = player.vehicleData;
        boolean sameRide = ride != null
                && ride.vehicleRuntimeId == ack.vehicleRuntimeId()
                && ride.vehicleUniqueId == ack.vehicleUniqueId()
                && ride.mountedEntity == mount;
        boolean wasDriver = sameRide && ride.driver;
        if (!sameRide) {
            ride = new VehicleData();
            player.vehicleData = ride;
        } else if (ride.pendingLeave && ack.sentNs() >= ride.pendingLeaveNs) {
            // A link sent after the leave request arrived puts the player back on.
            ride.pendingLeave = false;
        }

        ride.vehicleRuntimeId = ack.vehicleRuntimeId();
        ride.vehicleUniqueId = ack.vehicleUniqueId();
        ride.mountedEntity = mount;
        ride.type = mount == null ? VehicleType.OTHER : mount.getVehicleType();
        // The controlling seat decides, as it does for the boat steps of the entity pass.
        ride.driver = mount != null && mount.isControlledBy(player.uniqueEntityId);
        ride.awaitingBoatFormatInput = ride.type == VehicleType.BOAT && ride.driver;
        ride.mountTick = ack.sentTick();
        ride.boatTakeover = BoatTakeoverTransition.arm(player, ride, mount);

        // A passenger who becomes the driver of the same boat gets one driver-switch tick, and
        // its control starts over.
        boolean switched = ride.type == VehicleType.BOAT && ride.driver && sameRide && !wasDriver;
        if (switched) ride.ticks = 0;
        ride.armDriverSwitchTick(switched);
        ride.invalidateMatchedClaim(player.tick);
        ride.invalidateJumpInputUnlessLeaving(player);
    }

    /**
     * A driven boat is handed back to remote display by the next entity pass, once it no longer
     * counts as locally simulated. After a teleport accepted during the ride, the player stands at
     * rest at it, or at the last teleport sent before the link removal when that one is newer.
     */
    public static void clear(BoarPlayer player, VehicleClearAck ack) {
        TeleportData parked = player.vehicleData == null ? null : player.vehicleData.parkedTeleport;
        end(player);
        if (parked == null) return;
        TeleportData last = ack.lastTeleport();
        player.setPos((last != null && last.tick() > parked.tick() ? last : parked).position().clone());
        player.velocity = Vec3.ZERO.clone();
    }

    private static void end(BoarPlayer player) {
        VehicleData ride = player.vehicleData;
        if (ride == null) return;
        ride.invalidateMatchedClaim(player.tick);
        ride.invalidateJumpInputUnlessLeaving(player);
        player.vehicleData = null;
    }

    /**
     * The mount died. A client-simulated horse ends the ride at once; a follower mount may be left
     * within FOLLOWER_DEATH_EXIT_INPUTS inputs. The decision uses the state at the ack.
     */
    public static void death(BoarPlayer player, EntityDeathAck ack) {
        VehicleData ride = player.vehicleData;
        EntityCache entity = ack.entity();
        if (ride == null || !ride.isMountedEntity(entity)) return;

        if (ride.isHorseDeathExitMount(player, entity)) {
            boolean end = ride.canEndHorseDeath(player, entity);
            ride.horseDeathAuthorized = end;
            ride.horseDeathDecided = true;
            ride.logHorseDeath(player, end ? "ended ride" : "kept ride");
            if (end) end(player);
            return;
        }

        if (ride.canEndFollowerDeath(player, entity)) {
            ride.followerDeathAuthorized = true;
            ride.followerDeathDeadline = player.tick + VehicleData.FOLLOWER_DEATH_EXIT_INPUTS;
            ride.freezeFollowerDeathClaim(player, entity, true);
            ride.logFollowerDeath(player, "authorized");
        } else {
            ride.declineFollowerDeath(player, !ride.isFollowerDeathExitMount(player, entity) ? "mount"
                    : VehicleTicker.clientSimulates(player, ride) ? "client-simulated" : "unstarted");
        }
    }
}
