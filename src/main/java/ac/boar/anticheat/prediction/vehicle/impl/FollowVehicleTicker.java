package ac.boar.anticheat.prediction.vehicle.impl;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Vec3;

/**
 * For a mount the client does not simulate: nothing is predicted, the player sits at the seat of
 * the mount's acknowledged pose.
 */
public class FollowVehicleTicker extends VehicleTicker {
    public FollowVehicleTicker(BoarPlayer player, VehicleData vehicle) {
        super(player, vehicle);
    }

    @Override
    public void tick() {
        EntityCache mount = this.player.compensatedWorld.getEntity(this.vehicle.vehicleRuntimeId);
        if (!this.vehicle.matchesMountedEntity(mount) || mount.getCurrent() == null) {
            this.holdWithoutVehicle("no mount entity to follow");
            return;
        }

        // The pose is in actor space, where the seat offset applies; the player is placed at its
        // eyes there, less its own offset.
        FollowerHistory.ActorPose pose = mount.actorPose(mount.getCurrent().getPos());
        this.vehicle.pitch = pose.pitch();
        this.vehicle.yaw = pose.yaw();
        this.vehicle.onGround = pose.onGround();
        Vec3 seat = MathUtil.seatPosition(new Vec3(pose.x(), pose.y(), pose.z()), pose.yaw(), this.player.seatOffset);
        this.player.setPos(seat.down(this.player.getYOffset()));
        this.player.velocity = Vec3.ZERO.clone();
        this.player.horizontalCollision = false;
        this.player.verticalCollision = false;
        this.player.getMovementTrace().log("follow: seat=" + this.player.position + " mount=" + mount.getCurrent().getPos()
                + " yaw=" + pose.yaw());
    }

    @Override
    public String name() {
        return "follow";
    }
}
