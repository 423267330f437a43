/*
 * Predicts one tick of a player-controlled boat by replaying the boat's physics against the
 * compensated world. tick() finds the mounted boat entity and seeds it from a stored start pose on
 * the first control tick. It also applies any pending server interpolation step. simulate() then
 * runs fluid push, friction, paddle thrust and torque, collision, block effects, gravity and
 * buoyancy, and writes the new velocity. On the first control tick, takeover() reruns simulate()
 * from a captured start state with yaw and position shifts from UncertainRunner, and keeps a rerun
 * only if its block reads were known and the shift is accepted. The result goes to the entity
 * cache, and then the lily pads recorded by the kept simulation are removed.
 */
package ac.boar.anticheat.prediction.vehicle.impl;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.collision.Collider;
import ac.boar.anticheat.collision.DepenetrationState;
import ac.boar.anticheat.collision.OneWayCollision;
import ac.boar.anticheat.compensated.cache.entity.BoatBuoyancy;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.data.EntityDimensions;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.PredictionState;
import ac.boar.anticheat.prediction.UncertainRunner;
import ac.boar.anticheat.prediction.ticker.base.EntityTicker;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.block.Blocks;
import ac.boar.mappings.block.Properties;

import java.util.ArrayList;
import java.util.List;

import org.cloudburstmc.math.GenericMath;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.InputInteractionModel;
import org.cloudburstmc.protocol.bedrock.data.InputMode;
import org.cloudburstmc.protocol.bedrock.data.definitions.BlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleBlockDefinition;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.common.NamedDefinition;

/**
 * Instance fields carry scratch state between tick(), takeover(), rerun() and simulate().
 * serverStepApplied is only ever set to true in the shown code, never cleared.
 */
public class BoatTicker extends VehicleTicker {
    // Lily pads touched during the last simulation, broken once the tick is settled.
    private List<Vector3i> lilyBreaks = new ArrayList<>();

    // True only on the boat's first control tick.
    private boolean firstControlTick;

    // Set once a server interpolation step has been applied; fluid push is skipped afterwards.
    private boolean serverStepApplied;
    /**
     * Start position of the latest rerun that applied an offset. takeover() resets it to the
     * canonical start, so a kept yaw-only rerun still reports the canonical start.
     */
    private Vec3 chosenStart;

    /**
     * Multiplied into velocity twice per tick, once before and once after thrust. A horizontal
     * speed of 0.2 with no thrust becomes 0.2 * 0.9 * 0.9 = 0.162.
     */
    private static final float WATER_FRICTION = 0.9f;

    // Air friction constants.
    private static final float AIR_FRICTION = 1.0f;
    /**
     * Chosen over AIR_FRICTION when the boat entity has the LEASHED flag.
     */
    private static final float LEASHED_AIR_FRICTION = 0.91f;
    /**
     * Used instead of a block's own friction when the block under a grounded boat is air.
     */
    private static final float AIR_BLOCK_FRICTION = 0.9f;

    // Boat paddle constants
    private static final float PADDLE_FORCE = 0.01375f;
    /**
     * A paddle's speed is its intent times 3.0. Multiplied by PADDLE_FORCE, an intent of 1 gives a
     * force of 0.04125 at the start of a pulse.
     */
    private static final float PADDLE_SPEED = 3.0f;
    /**
     * Between pulse starts, speed is |intent * 3| minus this decay, so an intent of 1 gives 2.9.
     * This is recomputed from intent each tick, not accumulated.
     */
    private static final float PADDLE_SPEED_DECAY = 0.1f;
    /**
     * Length of a paddle stroke in paddleTick units. A new full-speed stroke starts once 10 ticks
     * have passed since rowStart.
     */
    private static final int PADDLE_PULSE_TICKS = 10;

    // Thrust and torque constants.
    private static final float TORQUE_ARM = 3.0f;
    /**
     * Roughly a horizontal speed of 0.1 blocks per tick. Below it, a turning boat gets its thrust
     * scaled by friction and its torque multiplied by SLOW_TURN_BOOST.
     */
    private static final float SLOW_SPEED_SQR = 0.010000001f;
    private static final float SLOW_TURN_BOOST = 1.6f;

    /**
     * Converts torque into degrees of yaw velocity. A torque of 0.12375 adds 1.2375 before
     * friction.
     */
    private static final float TURN_SCALE = 10.0f;
    /**
     * With gravity applied, a vertical speed of 0 becomes (0 - 0.04) * 0.98 = -0.0392.
     */
    private static final float GRAVITY = 0.04f;
    private static final float GRAVITY_DRAG = 0.98f;

    // Touch button paddling constants.
    private static final float BUTTON_MIN_SPEED = 2.5f;
    private static final float BUTTON_SPEED_DECAY = 0.05f;
    /**
     * After release, speed halves each tick until it is at or below this value, then snaps to 0.
     */
    private static final float BUTTON_STOP_SPEED = 0.01f;

    public BoatTicker(final BoarPlayer player, final VehicleData vehicle) {
        super(player, vehicle);
    }

    @Override
    public void tick() {
        // Pitch comes from the client's vehicle rotation unless the input format is still pending
        // and the input carries no finite pitch claimed for this boat.
        if (!this.vehicle.awaitingBoatFormatInput || this.inputHasPitchForThisBoat()) {
            this.vehicle.pitch = this.vehicle.vehicleRotation.getX();
        }

        EntityCache cache = this.player.compensatedWorld.getEntity(this.vehicle.vehicleRuntimeId);
        // The cached entity is dropped if it is not the entity this vehicle data says is mounted.
        if (!this.vehicle.matchesMountedEntity(cache)) {
            cache = null;
        }
        // While the format is pending, the last known entity stands in. needsVehicleRestart is set
        // so the vehicle can be restarted later.
        if (cache == null && this.vehicle.awaitingBoatFormatInput
                && this.vehicle.matchesMountedEntity(this.vehicle.lastKnownEntity)) {
            cache = this.vehicle.lastKnownEntity;
            this.vehicle.needsVehicleRestart = true;
        }
        if (cache == null) {
            // No boat entity to drive.
            this.holdWithoutVehicle("no boat entity");
            return;
        }

        // vehicle.ticks == 0 marks the first control tick. The flag is stored in a field because
        // simulate() reads it to skip the fluid push on every rerun of that tick.
        boolean firstControl = this.vehicle.ticks == 0;
        this.firstControlTick = firstControl;
        if (firstControl) {
            this.mountActor(cache);
        }

        // Boat physics need collision geometry. If the chunk is not loaded, hold the boat still instead of
        // predicting movement through unknown space.
        if (!this.player.compensatedWorld.isChunkLoadedAt(this.player.position.x, this.player.position.z)) {
            this.player.getMovementTrace().log("boat: unloaded chunk, held still");
            // Position is left unchanged. The early return also skips publishing to the cache and
            // breaking lily pads.
            this.player.velocity = Vec3.ZERO.clone();
            this.vehicle.yawVelocity = 0.0f;
            return;
        }

        // Apply one server-side boat position interpolation step before simulating this input tick.
        if (cache.isLocallySimulatedBoat()) {
            // The step is consumed here. The boat snaps to the server position with zero velocity,
            // and the fluid push is then skipped in this and later simulations.
            EntityCache.ControlledBoatStep step = cache.takeControlledBoatStep();
            if (step != null) {
                this.player.setPos(step.position().clone());
                this.player.velocity = Vec3.ZERO.clone();
                this.vehicle.box = step.box();
                this.vehicle.pitch = step.pitch();
                this.vehicle.yaw = step.yaw();
                this.player.getMovementTrace().log("boat: applied server interpolation step position="
                        + this.player.position + " velocity=" + this.player.velocity
                        + " pitch=" + this.vehicle.pitch + " yaw=" + this.vehicle.yaw);
                this.serverStepApplied = true;
            }
        }

        UncertainRunner uncertain = new UncertainRunner(this.player);
        // A takeover start exists only on the first control tick. When it is null, no reruns
        // happen and the canonical start is published.
        UncertainRunner.BoatTakeoverStart takeoverStart = firstControl ? uncertain.boatTakeoverStart(cache) : null;
        // Position before simulating. It is published as the previous position unless a takeover
        // rerun is kept.
        Vec3 canonicalStart = this.player.position.clone();
        // Captured before simulate() mutates anything, so every rerun restarts from the same
        // pre-tick state.
        BoatTickState startState = takeoverStart == null ? null : BoatTickState.capture(this.player, cache);
        this.simulate(cache);
        // simulate() must run before publishActor(), and takeover() must finish before
        // breakLilyPads(). That order lets lilyBreaks hold only the list from the simulation that
        // was finally kept.
        this.publishActor(cache, takeoverStart == null ? canonicalStart : this.takeover(cache, uncertain, takeoverStart, startState, canonicalStart));
        this.breakLilyPads();
    }

    private boolean inputHasPitchForThisBoat() {
        // True only when the input claims client prediction for this boat's unique id, a rotation
        // is present and its pitch is finite.
        boolean claimsThisBoat = this.vehicle.inputClaimsClientPrediction
                && this.vehicle.predictedVehicleUniqueId == this.vehicle.vehicleUniqueId;
        return claimsThisBoat && this.vehicle.vehicleRotationPresent
                && Float.isFinite(this.vehicle.vehicleRotation.getX());
    }

    private void breakLilyPads() {
        // Each position is re-read in layer 0, so only a block that is still a lily pad is
        // replaced with air.
        for (Vector3i pos : this.lilyBreaks) {
            if (!this.player.compensatedWorld.getBlockState(pos.getX(), pos.getY(), pos.getZ(), 0)
                    .is(Blocks.LILY_PAD)) {
                continue;
            }

            this.player.compensatedWorld.updateBlock(pos, 0, this.player.mappingInfo.airId());
            this.player.getMovementTrace().log("boat: broke lily pad at " + pos);
        }
    }

    /**
     * First reruns with the yaw shift alone, if it is non-zero. Then, while reads stay known, it
     * tries up to two position shifts, each asked for given the previous one, and finally a centre
     * shift. Each rerun is accepted or rejected by UncertainRunner. If anything was rerun but
     * nothing kept, the finally block restores the post-simulate canonical state and lily list,
     * even when a rerun throws. A rerun with unknown reads stops the shift attempts, because later
     * shifts are only requested while known is true.
     */
    private Vec3 takeover(
            EntityCache cache, UncertainRunner uncertain, UncertainRunner.BoatTakeoverStart takeoverStart,
            BoatTickState startState, Vec3 canonicalStart
    ) {
        float yawShift = uncertain.boatTakeoverYawShift(takeoverStart, this.vehicle.yaw);
        BoatTickState canonical = BoatTickState.capture(this.player, cache);
        List<Vector3i> canonicalLilyBreaks = this.lilyBreaks;
        boolean changed = false;
        boolean keep = false;
        this.chosenStart = canonicalStart;
        try {
            boolean known = true;
            if (yawShift != 0f) {
                changed = true;
                known = this.rerun(cache, startState, yawShift, null);
            }

            Vec3 shift = known ? uncertain.boatTakeoverShift(takeoverStart, null) : null;
            if (shift != null) {
                changed = true;
                known = this.rerun(cache, startState, yawShift, shift);
                // keep reflects only the most recent rerun. The player state is left exactly as
                // that rerun produced it.
                keep = known && uncertain.acceptBoatTakeover(yawShift);
                Vec3 second = !keep && known ? uncertain.boatTakeoverShift(takeoverStart, shift) : null;
                if (second != null) {
                    known = this.rerun(cache, startState, yawShift, second);
                    keep = known && uncertain.acceptBoatTakeover(yawShift);
                }
            } else if (yawShift != 0f && known) {
                // Reached with a non-zero yaw shift and no position shift. The yaw-only rerun has
                // already run, so only acceptance remains.
                keep = uncertain.acceptBoatTakeover(yawShift);
            }

            // Skipped when an earlier rerun read unknown blocks or a shift was already accepted.
            Vec3 center = !keep && known ? uncertain.boatTakeoverCenterShift(takeoverStart) : null;
            if (center != null) {
                changed = true;
                keep = this.rerun(cache, startState, yawShift, center)
                        && uncertain.acceptBoatTakeover(yawShift);
            }
        } finally {
            if (changed && !keep) {
                canonical.restore(this.player, cache);
                this.lilyBreaks = canonicalLilyBreaks;
            }
        }
        // chosenStart is the offset start of the kept rerun, or still canonicalStart when only yaw
        // changed.
        return keep ? this.chosenStart : canonicalStart;
    }

    private boolean rerun(EntityCache cache, BoatTickState startState, float yawShift, Vec3 offset) {
        // Restores the shared pre-tick snapshot. The yaw is then rebuilt from the snapshot's yaw
        // plus the shift, so shifts never stack across reruns.
        startState.restore(this.player, cache);
        this.vehicle.yaw = startState.yaw() + yawShift;
        if (offset != null) {
            // The offset applies to this rerun's start position.
            this.vehicle.box = this.vehicle.box.offset(offset.x, offset.y, offset.z);
            this.player.setPos(VehicleData.boxPosition(this.vehicle.box), false);
            this.chosenStart = this.player.position.clone();
        }
        // Block reads during this simulation are tracked. The return value is reads.known(), which
        // the caller uses to decide whether to try further shifts.
        try (CompensatedWorldImpl.KnownBlockReads reads = this.player.compensatedWorld.trackBlockReads()) {
            this.simulate(cache);
            return reads.known();
        }
    }

    /**
     * Snapshot of the three paddle fields that updatePaddleSpeed, updateButtonPaddleSpeed and
     * paddleForce change.
     */
    private record PaddleState(int rowStart, int lastRowStart, float speed) {
        static PaddleState capture(VehicleData.Paddle paddle) {
            return new PaddleState(paddle.rowStart, paddle.lastRowStart, paddle.speed);
        }

        void restore(VehicleData.Paddle paddle) {
            paddle.rowStart = this.rowStart;
            paddle.lastRowStart = this.lastRowStart;
            paddle.speed = this.speed;
        }
    }

    /**
     * Snapshot of the state simulate() changes: player prediction state, box, angles, yaw
     * velocity, ground flag, paddle tick, both paddles, depenetration state and pending slowdown.
     * lilyBreaks is not included; takeover() saves and restores that list itself.
     */
    private record BoatTickState(
            PredictionState playerState, Box box, float pitch, float yaw, float yawVelocity,
            boolean onGround, int paddleTick, PaddleState first, PaddleState second,
            DepenetrationState depenetration, Vec3 slowdown
    ) {
        static BoatTickState capture(BoarPlayer player, EntityCache cache) {
            VehicleData vehicle = player.vehicleData;
            return new BoatTickState(
                    PredictionState.capture(player), vehicle.box, vehicle.pitch, vehicle.yaw,
                    vehicle.yawVelocity, vehicle.onGround, vehicle.paddleTick,
                    PaddleState.capture(vehicle.firstPaddle), PaddleState.capture(vehicle.secondPaddle),
                    cache.getDepenetrationState().copy(),
                    vehicle.slowdown == null ? null : vehicle.slowdown.clone()
            );
        }

        void restore(BoarPlayer player, EntityCache cache) {
            this.playerState.restore(player);
            VehicleData vehicle = player.vehicleData;
            // The box goes through setActorBox with the entity's dimensions rather than a plain
            // field write, matching how mountActor installs the seed box.
            vehicle.setActorBox(this.box, cache.getDimensions());
            vehicle.pitch = this.pitch;
            vehicle.yaw = this.yaw;
            vehicle.yawVelocity = this.yawVelocity;
            vehicle.onGround = this.onGround;
            vehicle.paddleTick = this.paddleTick;
            this.first.restore(vehicle.firstPaddle);
            this.second.restore(vehicle.secondPaddle);
            cache.getDepenetrationState().restore(this.depenetration);
            vehicle.slowdown = this.slowdown == null ? null : this.slowdown.clone();
        }
    }

    private void mountActor(EntityCache cache) {
        // The stored start pose is consumed. If none is stored, one is captured from the follower
        // history, the entity is reset to local control and the pose is taken again.
        EntityCache.BoatControlStartPose seed = cache.takeBoatControlStartPose();
        if (seed == null) {
            // No start pose was retained; rebuild one from the follower history.
            FollowerHistory history = cache.getFollowerHistory();
            cache.captureBoatControlStartPose(history);
            cache.resetToLocalControl(history);
            seed = cache.takeBoatControlStartPose();
        }

        // Seeds position, velocity, box, angles, angular velocity and ground flag from the pose.
        // Any pending slowdown is cleared, so the first move is not scaled.
        this.player.setPos(seed.position().clone());
        this.player.velocity = seed.velocity().clone();
        this.vehicle.setActorBox(seed.box(), cache.getDimensions());
        this.vehicle.pitch = seed.pitch();
        this.vehicle.yaw = seed.yaw();
        this.vehicle.yawVelocity = seed.angularVelocity();
        this.vehicle.onGround = seed.onGround();
        this.vehicle.slowdown = null;
        FollowerHistory.ActorPose before = seed.before();
        // The render pose uses the pose from before the takeover, with its Y lowered by the
        // entity's Y offset.
        this.vehicle.firstControlRenderPose = new VehicleData.BoatRenderPose(
                new Vec3(before.x(), before.y() - cache.getYOffset(), before.z()), before.yaw()
        );
        // Collision flags are cleared so the first simulated move starts without stale collisions.
        this.player.horizontalCollision = false;
        this.player.verticalCollision = false;

        // Record the depenetration flags and the envelope control input of the start pose for debugging.
        FollowerHistory startHistory = cache.getFollowerHistory();
        String envelopeControl = startHistory == null || startHistory.envelopeControlSet() == null
                ? "none" : "trusted=" + startHistory.envelopeControlTrusted() + " " + startHistory.envelopeControlSet();
        String startLine = "boat: first control start pose position=" + this.player.position
                + " velocity=" + this.player.velocity + " pitch=" + this.vehicle.pitch + " yaw=" + this.vehicle.yaw
                + " angularVelocity=" + this.vehicle.yawVelocity + " box=" + this.vehicle.box
                + " dpFlags=" + cache.getDepenetrationState().flags()
                + " before=(" + before.x() + "," + before.y() + "," + before.z() + ")"
                + " envControl{" + envelopeControl + "}";
        this.player.getMovementTrace().log(startLine);
        if (Boar.getConfig().debugMode()) {
            Boar.debug(this.player.getSession().name() + ": [movement-debug] " + startLine, Boar.DebugMessage.INFO);
        }
    }

    private void simulate(EntityCache cache) {
        // A fresh list per run keeps reruns from piling up each other's lily pads. takeover()
        // keeps a reference to the canonical list for restoring.
        this.lilyBreaks = new ArrayList<>();

        // Add fluid current first, except on the first control tick or after a server step.
        Vec3 push = this.firstControlTick || this.serverStepApplied
                ? new Vec3(0.0f, 0.0f, 0.0f)
                : new EntityTicker(this.player).fluidPushFor(this.vehicle.boxAt(this.player.position, cache.getDimensions()));
        if (push.lengthSquared() > 0.0f) {
            this.player.velocity = this.player.velocity.add(push);
            this.player.getMovementTrace().log("boat: liquid push " + push);
        }

        // Buoyancy settings gate the liquid probes, gravity and the floating behaviour below.
        BoatBuoyancy buoyancy = cache.getBoatBuoyancy();

        // Friction is applied to both horizontal axes and to the yaw velocity. canPaddle gates the paddle force.
        Friction frictionState = this.friction(buoyancy, cache);
        // Friction is probed at the position before moving. The buoyancy probe after collision
        // uses the new position.
        float friction = frictionState.value();
        float vx = this.player.velocity.x * friction;
        float vz = this.player.velocity.z * friction;
        this.vehicle.yawVelocity *= friction;

        // Only touch input with the classic interaction model uses the held left and right paddle
        // buttons. Every other mode uses the analog motion vector.
        boolean buttons = this.player.inputMode == InputMode.TOUCH && this.vehicle.interactionModel == InputInteractionModel.CLASSIC;
        float firstIntent = 0.0f;
        float secondIntent = 0.0f;
        if (buttons) {
            // Touch input with the classic interaction model paddles with the left/right buttons.
            updateButtonPaddleSpeed(this.vehicle.firstPaddle, this.vehicle.paddleLeft);
            updateButtonPaddleSpeed(this.vehicle.secondPaddle, this.vehicle.paddleRight);
        } else {
            // The x axis splits the input between the two paddles and the y axis sets the shared magnitude.
            // Reversing (y < 0) scales the magnitude down and mirrors the sides.
            float x = this.vehicle.motion.getX();
            // Holding up forces y to 1, and y is clamped to [-1, 1]. With x = 0 and y = 1, the
            // magnitude is 1 and both intents are 1. With x = 1 and y = 1, the magnitude is about
            // 1.414, the first intent is 0 and the second is 1.414, so only the second paddle
            // rows.
            float y = this.vehicle.up ? 1.0f : Math.max(-1.0f, Math.min(this.vehicle.motion.getY(), 1.0f));
            float magnitude = (float) Math.sqrt(x * x + y * y);
            if (y < 0.0f) {
                // Full reverse (x = 0, y = -1) gives both paddles an intent of -0.15. At a pulse
                // start that is a speed of -0.45.
                magnitude *= -0.15f;
                x = -x;
            }

            firstIntent = Math.max(0.0f, 1.0f - Math.max(x, 0.0f)) * magnitude;
            secondIntent = (1.0f + Math.max(-1.0f, Math.min(x, 0.0f))) * magnitude;
            updatePaddleSpeed(this.vehicle.firstPaddle, firstIntent);
            updatePaddleSpeed(this.vehicle.secondPaddle, secondIntent);
        }

        // Incremented after the speed updates, so they compare against the previous tick count.
        this.vehicle.paddleTick++;

        // Paddle thrust and torque, gated by canPaddle.
        float firstPaddleForce = this.paddleForce(this.vehicle.firstPaddle);
        float secondPaddleForce = this.paddleForce(this.vehicle.secondPaddle);
        // Airborne boats get no paddle force, but paddle speeds and the tick counter still
        // advance.
        float firstForce = frictionState.canPaddle() ? firstPaddleForce : 0.0f;
        float secondForce = frictionState.canPaddle() ? secondPaddleForce : 0.0f;
        float thrust = firstForce + secondForce;
        // The first paddle turns positively and the second negatively. First at 0.04125 and second
        // at 0 gives a torque of 0.12375, while equal forces cancel to zero.
        float torque = firstForce * TORQUE_ARM + secondForce * -TORQUE_ARM;

        // Uses the horizontal velocity after the first friction pass.
        if (vx * vx + vz * vz < SLOW_SPEED_SQR && torque != 0.0f) {
            thrust *= friction;
            torque *= SLOW_TURN_BOOST;
        }

        // Friction is applied again after the torque. In water, with a starting yaw velocity of 0
        // and a torque of 0.12375, the yaw changes by (0 + 1.2375) * 0.9 = 1.11375 degrees this
        // tick.
        this.vehicle.yawVelocity = (this.vehicle.yawVelocity + torque * TURN_SCALE) * friction;
        this.vehicle.yaw += this.vehicle.yawVelocity;

        // sin(90 - yaw) equals cos(yaw), so thrust points along +X at yaw 0 and along +Z at yaw
        // 90.
        float angle = (90.0f - this.vehicle.yaw) * (float) (Math.PI / 180.0);
        vx = (vx + thrust * (float) Math.sin(angle)) * friction;
        vz = (vz + thrust * (float) Math.cos(angle)) * friction;

        // Vertical velocity is not scaled by friction. Only gravity and buoyancy change it later.
        float vy = this.player.velocity.y;
        EntityDimensions dimensions = cache.getDimensions();
        Box box = this.vehicle.boxAt(this.player.position, dimensions);
        Vec3 movement = new Vec3(vx, vy, vz);

        // Block slowdown pending from last tick's inside-blocks sweep: it scales this move and zeroes the velocity.
        Vec3 slowdown = this.vehicle.slowdown;
        if (slowdown != null) {
            movement = movement.multiply(slowdown);
            vz = 0.0f;
            vy = 0.0f;
            vx = 0.0f;
            this.vehicle.slowdown = null;
            this.player.getMovementTrace().log("boat: block slowdown " + slowdown + " applied, velocity zeroed");
        }
        boolean pushTowardsClosestSpace = cache.hasFlag(EntityFlag.PUSH_TOWARDS_CLOSEST_SPACE);

        // One-way boxes the boat has moved clear of are dropped before collision, using the box
        // from before the move.
        cache.getDepenetrationState().removeSeparatedOneWayBoxes(box);
        Collider.MoveResult result = Collider.collideActorBox(this.player, box, movement, cache.getDepenetrationState(), pushTowardsClosestSpace);
        Vec3 moved = result.clippedMovement();
        // Colliding on an axis zeroes the velocity on that axis afterwards.
        Vec3 stopped = VehicleTicker.stopOnCollision(this.player, movement, moved, vx, vy, vz);
        vx = stopped.x;
        vy = stopped.y;
        vz = stopped.z;

        // Set only when downward movement was clipped. A move of -0.04 clipped to 0 sets it, but a
        // clipped upward move does not.
        this.vehicle.onGround = moved.y != movement.y && movement.y < 0f;
        this.vehicle.box = result.finalBox();
        // The position is derived from the final collision box, keeping the two in step.
        this.player.setPos(VehicleData.boxPosition(this.vehicle.box));

        OneWayCollision.collectInsideActor(this.player, cache.getDepenetrationState(), this.vehicle.box);

        // Block effects act on the post-collision velocity. The water flag comes from the friction
        // probe taken before the move.
        Vec3 inside = this.insideBlocks(vx, vy, vz, frictionState.water());
        vx = inside.x;
        vy = inside.y;
        vz = inside.z;

        // Re-probed at the post-move position, unlike the friction probe.
        BuoyancyProbe floating = this.buoyancyProbe(buoyancy);

        if (buoyancy.appliesGravity()) {
            vy = (vy - GRAVITY) * GRAVITY_DRAG;
        }

        // Floating applies when liquid is above the boat (resurfacing), or when the boat can float
        // and the buoyancy movement mode is NONE.
        if ((floating.resurface()) || (floating.canFloat() && buoyancy.movement() == BoatBuoyancy.Movement.NONE)) {
            vy = this.floatVelocity(buoyancy, floating, vy);
        }

        this.player.velocity = new Vec3(vx, vy, vz);

        // Per-tick boat state dump, only with developer debug enabled.
        if (Boar.getInstance().getPlatform().developerDebug()) {
            this.player.getMovementTrace().log("boat: buttons=" + buttons
                    + " intent=(" + firstIntent + "," + secondIntent + ")"
                    + " paddleSpeed=(" + this.vehicle.firstPaddle.speed + "," + this.vehicle.secondPaddle.speed + ")"
                    + " thrust=" + thrust + " torque=" + torque
                    + " friction=" + friction + " canPaddle=" + frictionState.canPaddle()
                    + " yawVelocity=" + this.vehicle.yawVelocity
                    + " predictedYaw=" + this.vehicle.yaw + " clientYaw=" + this.vehicle.vehicleRotation.getY()
                    + " box=" + dimensions + " movement=" + movement + " moved=" + moved
                    + " buoyancy=" + buoyancy.enabled() + " gravity=" + buoyancy.appliesGravity()
                    + " float=" + floating + " floatMode=" + buoyancy.movement() + " autoStep=" + buoyancy.autoStep());
        }
    }

    // Applies the effects of blocks around the boat box: bubble columns, cobwebs, powder snow, honey and lily pads.
    private Vec3 insideBlocks(float vx, float vy, float vz, boolean inWater) {
        Box box = this.vehicle.box;
        // The scan covers the box grown by half a block on each side. The 0.001 inset keeps an
        // exact integer edge from pulling in the next block. A minX of 10.2 scans from 9, and a
        // maxX of 11.6 scans up to 12.
        float grow = 0.5f;
        int minX = GenericMath.floor(box.minX - grow + 0.001f);
        int minY = GenericMath.floor(box.minY - grow + 0.001f);
        int minZ = GenericMath.floor(box.minZ - grow + 0.001f);
        int maxX = GenericMath.floor(box.maxX + grow - 0.001f);
        int maxY = GenericMath.floor(box.maxY + grow - 0.001f);
        int maxZ = GenericMath.floor(box.maxZ + grow - 0.001f);

        int honey = 0;
        int lily = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BoarBlockState block = this.player.compensatedWorld.getBlockState(x, y, z, 0);
                    if (block.is(Blocks.BUBBLE_COLUMN)) {
                        // The bubble column only pushes when the block above is not air.
                        if (!this.player.compensatedWorld.getBlockState(x, y + 1, z, 0).isAir()) {
                            float before = vy;
                            // Applied once per qualifying column block. A drag column lowers vy by
                            // 0.03 to at least -0.3, and any other column raises it by 0.06 to at
                            // most 0.7.
                            vy = block.get(Properties.DRAG) ? Math.max(-0.3f, vy - 0.03f) : Math.min(0.7f, vy + 0.06f);
                            this.player.getMovementTrace().log("boat: bubble column at " + x + "," + y + "," + z
                                    + " y velocity " + before + " -> " + vy);
                        }
                    } else if (block.is(Blocks.COBWEB)) {
                        // Cobweb and powder snow go through VehicleTicker with the vehicle data
                        // rather than changing the returned velocity.
                        VehicleTicker.slowDownInCobweb(this.vehicle);
                    } else if (block.is(Blocks.POWDER_SNOW)) {
                        VehicleTicker.slowDownInPowderSnow(this.vehicle);
                    } else if (block.is(Blocks.HONEY_BLOCK)) {
                        honey++;
                    } else if (block.is(Blocks.LILY_PAD)) {
                        lily++;
                        // Every lily pad in the scan is queued for breaking, even if this
                        // simulation is later discarded by takeover().
                        this.lilyBreaks.add(Vector3i.from(x, y, z));
                    }
                }
            }
        }

        // Honey only slows the boat outside water.
        if (!inWater) {
            Vec3 honeyed = VehicleTicker.slowDownOnHoney(honey, vx, vy, vz);
            vx = honeyed.x;
            vy = honeyed.y;
            vz = honeyed.z;
        }
        // Each lily pad halves all three axes, so two pads leave a quarter of the velocity.
        for (int i = 0; i < lily; i++) {
            vx *= 0.5f;
            vy *= 0.5f;
            vz *= 0.5f;
        }

        // A pending slowdown is applied to the next move.
        if (honey > 0 || lily > 0 || this.vehicle.slowdown != null) {
            this.player.getMovementTrace().log("boat: inside honey=" + honey + " (in water " + inWater
                    + ") lily=" + lily + " next slowdown=" + this.vehicle.slowdown);
        }
        return new Vec3(vx, vy, vz);
    }

    private void publishActor(EntityCache cache, Vec3 previousPosition) {
        // Nothing is published unless the vehicle is the live mount and the cache has a current
        // entry.
        if (!this.vehicle.isLiveMount(this.player, cache) || cache.getCurrent() == null) {
            return;
        }

        // previousPosition is the start of this tick, either canonical or the kept takeover start,
        // so the entity moves from there to the predicted position.
        cache.getCurrent().setSimulatedBoatState(previousPosition, this.player.position, this.vehicle.box);
        cache.setActorPitch(this.vehicle.pitch);
        cache.setActorYaw(this.vehicle.yaw);
        cache.setActorOnGround(this.vehicle.onGround);
    }

    /**
     * value scales the velocities, canPaddle gates paddle force, and water disables the honey
     * slowdown.
     */
    private record Friction(float value, boolean canPaddle, boolean water) {
    }

    /**
     * Picks the boat friction: water friction while floating or in water, block friction on the ground and
     * air friction (leashed 0.91 / else 1.0) while airborne, where paddling is not possible.
     */
    private Friction friction(BoatBuoyancy buoyancy, EntityCache cache) {
        // The leash flag matters only when the boat ends up airborne.
        float air = cache.hasFlag(EntityFlag.LEASHED) ? LEASHED_AIR_FRICTION : AIR_FRICTION;
        BuoyancyProbe floating = this.buoyancyProbe(buoyancy);
        if (floating.canFloat() || floating.resurface()) {
            return new Friction(WATER_FRICTION, true, true);
        }

        int x = GenericMath.floor(this.player.position.x);
        // Block coordinates use nativeOriginY rather than position.y. The buoyancy probe uses the
        // same convention.
        int y = GenericMath.floor(this.player.nativeOriginY);
        int z = GenericMath.floor(this.player.position.z);
        // liquidBlock checks layer 1 before layer 0, so water in layer 1 counts even when layer 0
        // holds another block.
        BoarBlockState current = this.liquidBlock(x, y, z);

        // Check fluid before anything else.
        if (current.is(Blocks.WATER)) {
            return new Friction(WATER_FRICTION, true, true);
        }

        BoarBlockState below = this.player.compensatedWorld.getBlockState(x, y - 1, z, 0);
        // A non-air, non-snow block at the origin. When grounded, its friction is used if its
        // collision boxes have volume, otherwise the friction of the block below is used.
        if (!current.isAir() && !current.is(Blocks.SNOW)) {
            if (!this.vehicle.onGround) {
                return new Friction(air, false, false);
            }
            BoarBlockState block = this.player.compensatedWorld.getBlockState(x, y, z, 0);
            return new Friction(blockFriction(hasVolume(block) ? block : below), true, false);
        }
        // An air or snow origin block on the ground uses the block below. If that block is air,
        // AIR_BLOCK_FRICTION (0.9) applies.
        if (this.vehicle.onGround) {
            return new Friction(blockFriction(below), true, false);
        }
        // When airborne above water, the boat still gets water friction and can paddle.
        return this.liquidBlock(x, y - 1, z).is(Blocks.WATER)
                ? new Friction(WATER_FRICTION, true, true)
                : new Friction(air, false, false);
    }

    private static float blockFriction(BoarBlockState state) {
        return state.isAir() ? AIR_BLOCK_FRICTION : state.getFriction();
    }

    /**
     * canFloat means a matching liquid is at the origin with the origin below its surface and no
     * matching liquid above. resurface means a matching liquid is both at the origin and above it.
     */
    private record BuoyancyProbe(boolean canFloat, boolean resurface) {
        private static final BuoyancyProbe NONE = new BuoyancyProbe(false, false);
    }

    private BuoyancyProbe buoyancyProbe(BoatBuoyancy buoyancy) {
        // With no liquids configured, both flags are false and no liquid blocks are read.
        if (!buoyancy.hasLiquids()) return BuoyancyProbe.NONE;
        int x = GenericMath.floor(this.player.position.x);
        int y = GenericMath.floor(this.player.nativeOriginY);
        int z = GenericMath.floor(this.player.position.z);
        BoarBlockState current = this.liquidBlock(x, y, z);
        BoarBlockState above = this.liquidBlock(x, y + 1, z);

        BlockDefinition currentDefinition = current.definition(this.player);
        BlockDefinition aboveDefinition = above.definition(this.player);
        int depth = liquidDepth(current, currentDefinition);
        // Depth 0 gives level 1, with the cutoff at about y + 1. Depth 7 gives level 8, with the
        // cutoff at y + 1 - 0.7778 = y + 0.2222. Depth 8 or more wraps back to level 1.
        int level = depth < 8 ? depth + 1 : 1;
        float cutoff = (y + 1) - (level / 9.0f - 0.11111111f);

        boolean matchesCurrent = matchesLiquid(buoyancy, currentDefinition);
        boolean matchesAbove = matchesLiquid(buoyancy, aboveDefinition);

        return new BuoyancyProbe(
                this.player.nativeOriginY < cutoff && matchesCurrent && !matchesAbove,
                matchesCurrent && matchesAbove
        );
    }

    private static boolean matchesLiquid(BoatBuoyancy buoyancy, BlockDefinition block) {
        // Only definitions that carry an identifier can match. Any other definition counts as no
        // match.
        return block instanceof NamedDefinition definition && buoyancy.matches(definition.getIdentifier());
    }

    // Liquid depth from the block definition's "liquid_depth" state, or from the level property of water and lava.
    private static int liquidDepth(BoarBlockState block, BlockDefinition definition) {
        // Simple definitions read "liquid_depth" from their states compound. A missing or
        // non-numeric value gives 0.
        if (definition instanceof SimpleBlockDefinition simple) {
            Object depth = simple.getState().getCompound("states").get("liquid_depth");
            return depth instanceof Number number ? number.intValue() : 0;
        }
        if (block.is(Blocks.WATER) || block.is(Blocks.LAVA)) {
            try {
                // For water and lava, the LEVEL property is used instead. A null value or an
                // IllegalArgumentException both give 0.
                Integer level = block.get(Properties.LEVEL);
                return level == null ? 0 : level;
            } catch (IllegalArgumentException ignored) {
                return 0;
            }
        }
        return 0;
    }

    // Vertical velocity while floating: pushes up depending on how far the boat is submerged.
    private float floatVelocity(BoatBuoyancy buoyancy, BuoyancyProbe floating, float velocity) {
        float fill = 1.0f;
        if (floating.canFloat()) {
            float fractionalY = this.player.nativeOriginY - (float) Math.floor(this.player.nativeOriginY);
            // fill is clamped to [0, 1]. With base 0.5 and a fractional Y of 0.2, fill is 0.3 *
            // 0.9 + 0.1 = 0.37. A fill of 0 leaves the velocity unchanged.
            fill = (buoyancy.base() - fractionalY) * 0.9f + 0.1f;
            fill = fill > 0.0f ? fill : 0.0f;
            fill = fill > 1.0f ? 1.0f : fill;
            if (fill == 0.0f) {
                return velocity;
            }
        }

        // The result is the smaller of the target and the damped velocity. With fill 0.37 and v =
        // -0.0392, the target is 0.0405 and the limit is 0.02256, so the result is 0.02256.
        // Resurfacing uses a fill of 1, giving a target of 0.135.
        float target = (fill - 0.1f) * 0.15f;
        float limit = velocity * 0.7f + 0.05f;
        return target < limit ? target : limit;
    }

    private BoarBlockState liquidBlock(int x, int y, int z) {
        // Layer 1 takes precedence. Layer 0 is read only when layer 1 is air.
        BoarBlockState extra = this.player.compensatedWorld.getBlockState(x, y, z, 1);
        return extra.isAir() ? this.player.compensatedWorld.getBlockState(x, y, z, 0) : extra;
    }

    // True when the union of the block's collision boxes has a non-zero size on every axis.
    private static boolean hasVolume(BoarBlockState state) {
        List<Box> boxes = state.getCollisionBoxes();
        if (boxes.isEmpty()) return false;
        Box union = boxes.get(0);
        for (Box box : boxes) union = union.union(box);
        return union.maxX - union.minX > 0f && union.maxY - union.minY > 0f && union.maxZ - union.minZ > 0f;
    }

    private void updatePaddleSpeed(VehicleData.Paddle paddle, float intent) {
        int tick = this.vehicle.paddleTick;
        // Zero intent stops the paddle at once. A non-zero intent starts a full stroke when 10
        // ticks have passed since rowStart, otherwise it rows 0.1 slower, keeping the sign of the
        // intent.
        if (intent == 0f) {
            paddle.speed = 0f;
        } else if (tick - paddle.rowStart >= PADDLE_PULSE_TICKS) {
            paddle.speed = intent * PADDLE_SPEED;
            paddle.rowStart = tick;
        } else {
            paddle.speed = Math.signum(intent) * Math.max(0f, Math.abs(intent * PADDLE_SPEED) - PADDLE_SPEED_DECAY);
        }
    }

    private void updateButtonPaddleSpeed(VehicleData.Paddle paddle, boolean held) {
        int tick = this.vehicle.paddleTick;
        if (held) {
            // rowStart below 0 means the button was not held last tick. Pressing again within 10
            // ticks of the last stroke start continues the decay instead of restarting at 3.0.
            if (paddle.rowStart < 0) {
                paddle.speed = tick - paddle.lastRowStart >= PADDLE_PULSE_TICKS
                        ? PADDLE_SPEED
                        : Math.max(BUTTON_MIN_SPEED, paddle.speed - BUTTON_SPEED_DECAY);
                paddle.rowStart = tick;
            } else {
                // While held, speed stays at 3.0 for the first 10 ticks of the stroke, then decays
                // by 0.05 per tick down to 2.5.
                paddle.speed = tick - paddle.rowStart < PADDLE_PULSE_TICKS
                        ? PADDLE_SPEED
                        : Math.max(BUTTON_MIN_SPEED, paddle.speed - BUTTON_SPEED_DECAY);
            }
        } else {
            // On release, the stroke start is kept in lastRowStart for the next press, and
            // rowStart is set to -1.
            if (paddle.rowStart >= 0) {
                paddle.lastRowStart = paddle.rowStart;
                paddle.rowStart = -1;
            }
            paddle.speed = paddle.speed <= BUTTON_STOP_SPEED ? 0f : paddle.speed * 0.5f;
        }
    }

    private float paddleForce(VehicleData.Paddle paddle) {
        float force = paddle.speed * PADDLE_FORCE;
        // Only a speed of exactly 0 yields zero force. That also marks the paddle as not rowing,
        // since rowStart is set to -1.
        if (force == 0f) {
            paddle.rowStart = -1;
            return 0f;
        }
        return force;
    }

    @Override
    public String name() {
        return "boat";
    }
}
