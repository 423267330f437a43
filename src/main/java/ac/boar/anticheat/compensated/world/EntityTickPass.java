package ac.boar.anticheat.compensated.world;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.cache.entity.state.CachedEntityState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.anticheat.util.reach.PositionInterpolator;

/**
 * The per-input pass over every entity the client shows, run before prediction: effects count
 * down, interpolators step and follower histories tick once, so that the vehicle runner of the
 * same input sees this tick's poses. Each entity's interpolator steps at most once per input.
 */
public final class EntityTickPass {
    private EntityTickPass() {
    }

    public static void tick(BoarPlayer player) {
        long nowLowerBoundNs = player.getLatencyUtil().nowLowerBoundNs();
        for (EntityCache entity : player.compensatedWorld.getEntities().values()) {
            entity.getHorseJumpEffect().tick();
            VehicleData ride = player.vehicleData;
            FollowerHistory history = entity.getFollowerHistory();
            if (ride != null && ride.isMountedEntity(entity) && ride.useDriverSwitchTick(player.tick)) {
                // The boat's pose before and after its history step; the runner asks again for this
                // tick and gets the same answer.
                player.tickDriverSwitch(entity);
            } else if (entity.isLocallySimulatedBoat()) {
                tickDrivenBoat(player, entity, history);
            } else if (history != null && history.isLocallyPredicted()) {
                handBack(player, entity, history, nowLowerBoundNs);
            } else {
                entity.tickCurrent();
                if (history != null && !history.tickedAt(player.tick)) {
                    // A gap since the last tick means the client moved the entity by an unknown
                    // number of frames.
                    if (history.hasTicked() && !history.tickedLast(player.tick)) {
                        history.resync(player.inputArrivalNs, nowLowerBoundNs);
                    }
                    history.tick(player.inputArrivalNs, nowLowerBoundNs, player.tick);
                }
            }
        }
    }

    /**
     * On the first control tick the boat takes its start pose from its history and leaves it for
     * local control. Later, a server move of the boat reaches the boat ticker as one interpolation
     * step per input, and a teleport, which leaves the pose no longer the ticker's, as one step to
     * where it landed.
     */
    private static void tickDrivenBoat(BoarPlayer player, EntityCache entity, FollowerHistory history) {
        if (history != null && !history.isLocallyPredicted()) {
            entity.captureBoatControlStartPose(history);
            entity.resetToLocalControl(history);
        } else if (entity.tickCurrent() > 0 || !entity.getCurrent().isLocallySimulatedPose()) {
            CachedEntityState current = entity.getCurrent();
            entity.setControlledBoatStep(new EntityCache.ControlledBoatStep(player.tick, current.getPos().clone(),
                    current.getBoundingBox(), entity.getActorPitch(), entity.getActorYaw()));
        }
    }

    /**
     * Local control of the boat ended: its history shows it remotely again, from the pose before
     * this tick's step to the pose after it, with what the interpolator still has to go.
     */
    private static void handBack(BoarPlayer player, EntityCache entity, FollowerHistory history, long nowLowerBoundNs) {
        CachedEntityState current = entity.getCurrent();
        entity.setFollowerTickStart(entity.actorPose(current.getPos()));
        entity.tickCurrent();
        PositionInterpolator interpolator = current.getInterpolator();
        Vec3 target = interpolator.getTargetPos();
        FollowerHistory.ActorPose pending = null;
        if (interpolator.isInterpolating() && target != null) {
            EntityCache.ServerAngles angles = entity.getPendingServerAngles();
            pending = new FollowerHistory.ActorPose(target.x, target.y + entity.getYOffset(), target.z,
                    angles == null ? entity.getActorPitch() : angles.pitch(), angles == null ? entity.getActorYaw() : angles.yaw(),
                    entity.getActorHeadYaw(), entity.isActorOnGround());
        }
        history.resumeRemoteTick(player.inputArrivalNs, nowLowerBoundNs, player.tick, entity.getFollowerTickStart(),
                entity.actorPose(current.getPos()), pending, interpolator.getStep());
    }
}
