package ac.boar.anticheat.prediction;

import ac.boar.anticheat.collision.Collider;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.prediction.engine.data.Possibility;
import ac.boar.anticheat.prediction.engine.data.VectorType;
import ac.boar.anticheat.prediction.vehicle.VehiclePredictionRunner;
import ac.boar.anticheat.util.math.Vec3;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;

/**
 * Predicts one input tick: the vehicle runner while the player rides, else the walking run.
 */
@RequiredArgsConstructor
public class PredictionRunner {
    private static final float MOVEMENT_SPEED = 0.1F;
    private static final float AIR_SPEED = 0.02F;
    // Ground acceleration is speed * 0.216 / friction^3, so a plain block (friction 0.6) keeps the
    // base speed and a slippery one (0.98) accelerates at about 0.23 of it.
    private static final float GROUND_SPEED_FACTOR = 0.21600002F;
    private static final float FRICTION_SCALE = 0.91F;
    private static final float GRAVITY = 0.08F;
    private static final float VERTICAL_DRAG = 0.98F;
    private static final float JUMP_VELOCITY = 0.42F;
    private static final float STEP_HEIGHT = 0.6F;
    private static final float MIN_INPUT_SQR = 1.0E-7F;

    private final BoarPlayer player;

    public void run() {
        if (this.player.vehicleData != null) {
            new VehiclePredictionRunner(this.player).run();
            return;
        }
        this.player.bestPossibility = this.possibility();
        this.travel(this.player.bestPossibility);
    }

    /**
     * The velocity carried from the last tick or, after a server motion the client acknowledged,
     * that motion instead: the client replaces its velocity with it.
     */
    private Possibility possibility() {
        if (this.player.acknowledgedMotion != null) {
            return new Possibility(this.player.acknowledgedMotion.clone(), VectorType.VELOCITY);
        }
        return new Possibility(this.player.velocity.clone(), VectorType.NORMAL);
    }

    /**
     * One walking tick: jump, input, move with collision and step-up, then gravity and friction.
     * Ground state, friction and jump use the ground state the tick starts with.
     */
    private void travel(Possibility possibility) {
        Vec3 velocity = possibility.getVelocity().clone();
        boolean onGround = this.player.onGround;
        var input = this.player.getInputData();
        if (onGround && (input.contains(PlayerAuthInputData.JUMPING) || input.contains(PlayerAuthInputData.START_JUMPING))) {
            velocity.y = JUMP_VELOCITY;
        }

        // Off the ground there is no block friction, only the 0.91 air drag.
        float blockFriction = onGround
                ? this.player.compensatedWorld.getBlockState(this.player.getBlockPosBelowThatAffectsMyMovement(), 0).getFriction()
                : 1.0F;
        float speed = onGround ? MOVEMENT_SPEED * (GROUND_SPEED_FACTOR / (blockFriction * blockFriction * blockFriction)) : AIR_SPEED;
        velocity = velocity.add(this.inputVector(speed));

        Collider.MoveResult result = Collider.collideBox(this.player, this.player.boundingBox, velocity, STEP_HEIGHT, onGround);
        Vec3 moved = result.clippedMovement();
        // Each axis the collision changed stops, compared exactly. Ground only under a downward
        // move that was cut short.
        this.player.horizontalCollision = moved.x != velocity.x || moved.z != velocity.z;
        this.player.verticalCollision = moved.y != velocity.y;
        this.player.onGround = this.player.verticalCollision && velocity.y < 0.0F;
        this.player.setPos(this.player.position.add(moved));

        float friction = blockFriction * FRICTION_SCALE;
        float vx = moved.x != velocity.x ? 0.0F : velocity.x * friction;
        float vy = moved.y != velocity.y ? 0.0F : velocity.y;
        float vz = moved.z != velocity.z ? 0.0F : velocity.z * friction;
        // Example: standing still, vy 0 becomes (0 - 0.08) * 0.98 = -0.0784.
        this.player.velocity = new Vec3(vx, (vy - GRAVITY) * VERTICAL_DRAG, vz);

        this.player.getMovementTrace().log("walk: possibility=" + possibility.getType() + " start=" + possibility.getVelocity()
                + " moved=" + moved + " onGround=" + this.player.onGround + " friction=" + friction
                + " position=" + this.player.position + " velocity=" + this.player.velocity);
    }

    /**
     * The input (x strafe, y forward) turned by yaw, at most the given speed long. Input shorter
     * than that keeps its length, so a half-pressed stick walks at half speed.
     */
    private Vec3 inputVector(float speed) {
        Vector2f motion = this.player.inputMotion;
        float strafe = motion.getX(), forward = motion.getY();
        float lengthSquared = strafe * strafe + forward * forward;
        if (!(lengthSquared >= MIN_INPUT_SQR)) {
            return Vec3.ZERO;
        }
        float scale = speed / Math.max(1.0F, (float) Math.sqrt(lengthSquared));
        strafe *= scale;
        forward *= scale;
        float angle = this.player.yaw * 0.017453292F;
        float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
        return new Vec3(strafe * cos - forward * sin, 0.0F, forward * cos + strafe * sin);
    }
}
