package ac.boar.anticheat.collision;

import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;

// Placeholder until the collision issue lands.
public final class Collider {
    public record MoveResult(Vec3 requestedMovement, Vec3 clippedMovement, Box finalBox) {
    }

    public static MoveResult collideActorBox(BoarPlayer player, Box box, Vec3 movement, DepenetrationState depenetration, boolean pushTowardsClosestSpace) {
        return new MoveResult(movement, movement, box.offset(movement.x, movement.y, movement.z));
    }

    public static MoveResult collideBox(BoarPlayer player, Box box, Vec3 movement, float stepHeight, boolean onGround) {
        return new MoveResult(movement, movement, box.offset(movement.x, movement.y, movement.z));
    }
}
