/*
 * Base class for per-tick vehicle movement simulators, plus static helpers they share. forVehicle
 * picks the simulator: a driven boat gets BoatTicker, a horse the client simulates gets
 * HorseTicker, and everything else gets FollowVehicleTicker. clientSimulates and serverDriven
 * decide who moves the vehicle. The remaining helpers handle reset, slowdown, collision and honey,
 * and write to VehicleData and the player.
 */
package ac.boar.anticheat.prediction.vehicle;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.impl.BoatTicker;
import ac.boar.anticheat.prediction.vehicle.impl.FollowVehicleTicker;
import ac.boar.anticheat.prediction.vehicle.impl.HorseTicker;
import ac.boar.anticheat.util.math.Vec3;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class VehicleTicker {
    protected final BoarPlayer player;
    protected final VehicleData vehicle;

    public abstract void tick();

    public abstract String name();

    /**
     * Sets needsVehicleRestart so the runner resets its counters and state when the entity
     * reappears. Velocity and both collision flags are zeroed for this tick.
     */
    protected final void holdWithoutVehicle(final String reason) {
        this.vehicle.needsVehicleRestart = true;
        this.vehicle.yawVelocity = 0F;
        this.vehicle.onGround = false;
        this.vehicle.box = null;
        this.player.velocity = Vec3.ZERO.clone();
        this.player.horizontalCollision = false;
        this.player.verticalCollision = false;

        this.player.getMovementTrace().log("vehicle: held still, " + reason);
    }

    /**
     * Drops any forced move and horse stand state. The cached horse ground state is marked unknown
     * only when an entity is given.
     */
    protected static void stopHorseTravel(final BoarPlayer player, final VehicleData vehicleData,
                                          final String reason, final EntityCache fallbackEntity) {
        VehicleTicker.dropHorseForcedMove(player, vehicleData, reason);
        vehicleData.horseGroundFromTravel = false;
        vehicleData.invalidateHorseStand();
        if (fallbackEntity != null) fallbackEntity.getHorseGround().markUnknown();
    }

    protected static void dropHorseForcedMove(final BoarPlayer player, final VehicleData vehicleData, final String reason) {
        if (vehicleData.horseForcedMove == null) return;
        vehicleData.horseForcedMove = null;
        player.getMovementTrace().log("horse forced move: dropped " + reason);
    }

    /**
     * Keeps the smallest factor per axis across calls. Cobweb then powder snow gives
     * (min(0.25,0.9), min(0.05,1.5), min(0.25,0.9)) = (0.25, 0.05, 0.25).
     */
    protected static void slowDown(final VehicleData vehicleData, final float x, final float y, final float z) {
        Vec3 slowdown = vehicleData.slowdown;
        vehicleData.slowdown = slowdown == null
                ? new Vec3(x, y, z)
                : new Vec3(Math.min(slowdown.x, x), Math.min(slowdown.y, y), Math.min(slowdown.z, z));
    }

    protected static void slowDownInCobweb(final VehicleData vehicleData) {
        VehicleTicker.slowDown(vehicleData, 0.25F, 0.05F, 0.25F);
    }

    protected static void slowDownInPowderSnow(final VehicleData vehicleData) {
        VehicleTicker.slowDown(vehicleData, 0.9F, 1.5F, 0.9F);
    }

    protected static Vec3 stopOnCollision(final BoarPlayer player, final Vec3 originalMovement, final Vec3 resolved,
                                          float vx, float vy, float vz) {
        // Exact float comparison: any axis the collision step changed sets its collision flag, and
        // that velocity component becomes zero.
        player.horizontalCollision = resolved.x != originalMovement.x || resolved.z != originalMovement.z;
        player.verticalCollision = resolved.y != originalMovement.y;
        if (resolved.x != originalMovement.x) vx = 0F;
        if (resolved.z != originalMovement.z) vz = 0F;
        if (resolved.y != originalMovement.y) vy = 0F;
        return new Vec3(vx, vy, vz);
    }

    /**
     * Each honey block scales x and z by 0.4 and keeps y at or above -0.12. Two blocks give x
     * times 0.16, and zero blocks leave the velocity unchanged.
     */
    protected static Vec3 slowDownOnHoney(final int honeyBlocks, float x, float y, float z) {
        for (int i = 0; i < honeyBlocks; i++) {
            x *= 0.4F;
            y = Math.max(y, -0.12F);
            z *= 0.4F;
        }
        return new Vec3(x, y, z);
    }

    /**
     * Only a driver can simulate. Boats always count, and horses count only when the entity is
     * cached and tamed and saddled; every other case returns false.
     */
    public static boolean clientSimulates(final BoarPlayer player, final VehicleData vehicleData) {
        if (!vehicleData.driver) return false;
        if (vehicleData.type == VehicleType.BOAT) return true;
        EntityCache mounted = player.compensatedWorld.getEntity(vehicleData.vehicleRuntimeId);
        if (vehicleData.type == VehicleType.HORSE && mounted != null) return mounted.isTamedAndSaddled();
        return false;
    }

    /**
     * Not simply the inverse of clientSimulates. A null vehicle returns false, and so does a horse
     * whose entity doesn't match or has no flags yet. A passenger and any driven type other than
     * boat or horse return true.
     */
    public static boolean serverDriven(final BoarPlayer player, final VehicleData vehicleData) {
        if (vehicleData == null) return false;
        if (!vehicleData.driver) return true;
        if (vehicleData.type == VehicleType.BOAT) return false;
        if (vehicleData.type != VehicleType.HORSE) return true;

        EntityCache mounted = player.compensatedWorld.getEntity(vehicleData.vehicleRuntimeId);
        if (!vehicleData.matchesMountedEntity(mounted) || mounted.getMetadata().getFlags() == null) return false;
        return !mounted.isTamedAndSaddled();
    }

    /**
     * Passengers of a boat and horses the client does not simulate fall back to
     * FollowVehicleTicker, as do the other listed types.
     */
    public static VehicleTicker forVehicle(final BoarPlayer player, final VehicleData vehicleData) {
        return switch (vehicleData.type) {
            case BOAT -> vehicleData.driver ? new BoatTicker(player, vehicleData) : new FollowVehicleTicker(player, vehicleData);
            case HORSE -> VehicleTicker.clientSimulates(player, vehicleData) ? new HorseTicker(player, vehicleData) : new FollowVehicleTicker(player, vehicleData);
            case LLAMA, CAMEL, STRIDER, PIG, HAPPY_GHAST, MINECART, OTHER -> new FollowVehicleTicker(player, vehicleData);
        };
    }
}
