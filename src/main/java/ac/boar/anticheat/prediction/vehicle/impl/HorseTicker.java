/*
 * Predicts, one tick at a time, how a horse ridden by the player moves, and commits the prediction
 * that lands closest to the position the client claims. tick rejects horses with no movement
 * attribute, then travelTick deals with unloaded chunks, the mount tick and pending forced moves.
 * It then works out per-tick facts in fields: box, fluid push, travel yaw and pitch, whether
 * blocks prevent a jump, the no-AI mode and the mount trial. Candidate Outcomes (a Simulation from
 * predictSimulation, or an Immobile) are built from those facts and compared by squared distance
 * to the client position. commitOutcome applies the winner, and applySimulation updates velocity,
 * position, ground and stand state.
 */
package ac.boar.anticheat.prediction.vehicle.impl;

import ac.boar.anticheat.Boar;
import ac.boar.anticheat.collision.Collider;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.HorseGround;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.ticker.base.EntityTicker;
import ac.boar.anticheat.prediction.vehicle.HorseJumpBlocks;
import ac.boar.anticheat.prediction.vehicle.HorseJumpPhysics;
import ac.boar.anticheat.prediction.vehicle.PositionSet;
import ac.boar.anticheat.prediction.vehicle.VehicleTicker;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.block.Blocks;
import ac.boar.mappings.block.Properties;

import org.cloudburstmc.math.GenericMath;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;

/**
 * Predicts the travel of a horse ridden by the player.
 */
public class HorseTicker extends VehicleTicker {
    /**
     * Sideways input is halved and backward (non-positive forward) input is quartered before it is
     * normalised in predictSimulation.
     */
    private static final float STRAFE_SCALE = 0.5f;
    private static final float BACKWARD_SCALE = 0.25f;
    /**
     * Numerator of the ground acceleration ratio, which is cubed. For a block friction of 0.6, the
     * scaled friction is 0.6 × 0.91 ≈ 0.546, so the ratio is about 1 and the acceleration is about
     * the movement speed.
     */
    private static final float GROUND_DRAG = 0.54600006f;
    private static final float FRICTION_SCALE = 0.91f;
    private static final float AIR_SPEED_SCALE = 0.1f;
    /**
     * Input whose squared length is below this adds no acceleration at all.
     */
    private static final float MIN_INPUT_SQR = 1.0E-4f;
    private static final float GRAVITY = 0.08f;
    private static final float VERTICAL_DRAG = 0.98f;
    /**
     * Used when the horse is WASD controlled and blocks are not known to prevent a jump; otherwise
     * the base height applies.
     */
    private static final float STEP_HEIGHT_CONTROLLED = 1.0625f;
    private static final float STEP_HEIGHT_BASE = 0.5625f;
    private static final float SOUL_SAND_FRICTION_SCALE = 1.225f;
    private static final float WATER_DRAG = 0.8f;
    private static final float WATER_SPRINT_DRAG = 0.9f;
    private static final float WATER_GRAVITY = 0.02f;
    private static final float WATER_SPEED_DEFAULT = 0.02f;
    /**
     * When a horse in water is blocked sideways, its vertical velocity is set to this if the box,
     * lifted and moved ahead, would be free.
     */
    private static final float CLIMB_OUT_VELOCITY = 0.3f;
    private static final float CLIMB_OUT_LIFT = 0.6f;
    /**
     * Distance of the downward probe in isOnGround; a probe that gets clipped means ground.
     */
    private static final float GROUND_PROBE = 0.001f;
    // Mount start velocity is bounded by the tracked delta plus a fixed slack.
    private static final float MOUNT_START_SLACK = 0.1f;
    /**
     * Hard caps on the clamped mount start velocity, whatever the tracked move was.
     */
    private static final float MOUNT_START_MAX_HORIZONTAL = 2.0f;
    private static final float MOUNT_START_MAX_VERTICAL = 4.0f;
    /**
     * Holds the ground state seen before the mount window and an airborne simulation of the seeded
     * start velocity; chooseMountStart weighs it against every other winner.
     */
    private MountTrial mountTrial;
    /**
     * NORMAL only simulates travel, IMMOBILE only keeps the horse still, INPUT_AND_IMMOBILE weighs
     * plain input travel against staying still, and ALL_AND_IMMOBILE weighs the full travel search
     * against staying still.
     */
    private enum NoAiMode {NORMAL, IMMOBILE, INPUT_AND_IMMOBILE, ALL_AND_IMMOBILE}
    private NoAiMode noAiMode = NoAiMode.NORMAL;
    /**
     * Immobile instance created when the mode is not NORMAL; travelTick tests it by identity
     * against the launch probe.
     */
    private Immobile immobileTrial;
    /**
     * Computed once in travelTick, used to rotate input in every trial, and written to the vehicle
     * by applySimulation.
     */
    private float travelYaw;
    private float travelPitch;
    /**
     * Set when jump strength, boost or speed is not finite; commitOutcome then invalidates the
     * jump, and predictTravelWithoutLaunch treats the jump as unknown.
     */
    private boolean invalidateJumpOnTravel;
    /**
     * Switches friction, acceleration, gravity and the climb-out check to the water rules.
     */
    private boolean inWater;
    /**
     * True only when no mount window was open at tick start; only then may a collision-known
     * outcome be marked as a physics outcome.
     */
    private boolean matchedClaimEligible;
    /**
     * Paired so the tie rule in chooseMountStart can use the ground state from before the mount
     * window.
     */
    private record MountTrial(HorseGround.State before, Simulation air) {}
    /**
     * Either a moved Simulation or an Immobile hold; collisionKnown gates markHorsePhysicsOutcome.
     */
    private sealed interface Outcome permits Simulation, Immobile {
        boolean collisionKnown();
    }
    // Block-box fact computed at tick start, shared by jump gates and move trials.
    private Boolean jumpPrevented;

    public HorseTicker(BoarPlayer player, VehicleData vehicle) {
        super(player, vehicle);
    }

    @Override
    public void tick() {
        matchedClaimEligible = vehicle.horseMountWindow == VehicleData.HorseMountWindow.NONE;
        var cache = player.compensatedWorld.getEntity(vehicle.vehicleRuntimeId);
        if (cache.getHorseGround().state() == HorseGround.State.UNKNOWN) {
            // Without a known ground state the pending jump cannot be trusted.
            vehicle.invalidateHorseJump();
        }
        // With no movement attribute, travel, slowdown and the jump are all dropped, and the horse
        // is only held still.
        if (cache.getAttributes().get("minecraft:movement") == null) {
            VehicleTicker.stopHorseTravel(player, vehicle, "not simulated", cache);
            vehicle.slowdown = null;
            vehicle.invalidateHorseJump();
            notSimulated(cache);
            return;
        }
        travelTick(cache);
    }

    /**
     * Runs in a fixed order: early exits, forced move, mount window bookkeeping, per-tick facts,
     * then one of the launch, jump search or plain simulation paths. Each path ends in
     * commitOutcome.
     */
    private void travelTick(final EntityCache cache) {
        // Horse travel over unloaded terrain is not simulated; hold the validated state.
        if (!player.compensatedWorld.isChunkLoadedAt(player.position.x, player.position.z)) {
            VehicleTicker.stopHorseTravel(player, vehicle, "unloaded chunk", cache);
            vehicle.slowdown = null;
            player.getMovementTrace().log("horse: unloaded chunk, held still");
            // Velocity is zeroed so the next loaded tick starts from rest.
            player.velocity = Vec3.ZERO.clone();
            // The jump is only invalidated when a charge is pending.
            if (vehicle.horsePendingScale > 0.0f) {
                vehicle.invalidateHorseJump();
            }
            return;
        }

        // The first ridden tick places the horse instead of simulating it; a RELEASED window is
        // kept, and any other window becomes PENDING.
        if (vehicle.ticks == 0) {
            VehicleTicker.stopHorseTravel(player, vehicle, "mount tick", null);
            vehicle.slowdown = null;
            vehicle.invalidateHorseJump();
            if (vehicle.horseMountWindow != VehicleData.HorseMountWindow.RELEASED) {
                vehicle.horseMountWindow = VehicleData.HorseMountWindow.PENDING;
            }
            mount(cache);
            return;
        }

        // Consumed before the box is built, so the box and every trial start from the interpolated
        // position.
        consumeForcedMove(cache);
        var mountWindow = vehicle.horseMountWindow;
        var mountStart = vehicle.horseMountStart;
        // The window and start are read, then cleared, so they affect this tick only.
        vehicle.horseMountWindow = VehicleData.HorseMountWindow.NONE;
        vehicle.horseMountStart = null;
        // Exact float equality is required. A consumed forced move zeroes the velocity and so
        // cancels the alternative, because a seeded start always has a non-zero y. The fluid push
        // comes later and does not affect this test.
        boolean mountAlternatives = mountWindow == VehicleData.HorseMountWindow.PENDING
                && mountStart != null
                && player.velocity.x == mountStart.x
                && player.velocity.y == mountStart.y
                && player.velocity.z == mountStart.z;
        // A mount window without the seeded start velocity leaves the ground state unknown.
        if (mountWindow != VehicleData.HorseMountWindow.NONE && !mountAlternatives) {
            cache.getHorseGround().markUnknown();
        }

        // Whether blocks prevent a jump is worked out once from this box and shared by jump
        // gating, launch factors and step heights.
        var box = vehicle.boxAt(player.position, cache.getDimensions());
        jumpPrevented = HorseJumpBlocks.preventsJump(player, box);
        var fluids = new EntityTicker(player);
        inWater = fluids.touchesWater(box);
        // The push is added before any trial, so every candidate, including the mount trial,
        // starts from the pushed velocity.
        var push = fluids.fluidPushFor(box);
        if (push.lengthSquared() > 0.0f) {
            player.velocity = player.velocity.add(push);
            player.getMovementTrace().log("horse: liquid push " + push);
        }
        // The travel yaw turns the vehicle yaw toward the player yaw; pitch is half the player
        // pitch.
        travelYaw = HorseJumpPhysics.turn(vehicle.yaw, player.yaw);
        travelPitch = MathUtil.wrapYaw(player.pitch * 0.5f);

        var mountGround = cache.getHorseGround().state();
        // The airborne alternative is only built when the ground state is not already TRUE. It
        // uses full input and onGround false.
        if (mountAlternatives && mountGround != HorseGround.State.TRUE) {
            // Also try the seeded mount start as an airborne move.
            mountTrial = new MountTrial(mountGround,
                    predictSimulation(cache, player.velocity, box, false, false));
        }
        boolean inputKnown = player.horseJumpInput.known();
        // Either an unknown jump state or an unknown input makes the charge unknown, so the wide
        // search is used.
        boolean unknownJump = !vehicle.horseJumpKnown || !inputKnown;
        boolean release = vehicle.prevJumping && !vehicle.jumping;
        // A release the input cannot confirm leaves standing unknown.
        if (release && !inputKnown) {
            vehicle.invalidateHorseStand();
        }
        // Must be set before any trial, since predictWithoutLaunch branches on it.
        noAiMode = noAiMode(cache);
        if (noAiMode != NoAiMode.NORMAL) {
            immobileTrial = new Immobile();
        }
        // Jumps are only weighed when this player controls the mounted horse, it can power-jump
        // and it has a jump strength attribute.
        boolean controls = !vehicle.pendingLeave
                && vehicle.matchesMountedEntity(cache)
                && cache.isControlledBy(player.uniqueEntityId)
                && HorseJumpPhysics.hasControlFlag(cache)
                && cache.hasFlag(EntityFlag.CAN_POWER_JUMP)
                && cache.getAttributes().containsKey("minecraft:horse.jump_strength");
        // A release while grounded and off dash cooldown may have launched a jump whose charge is
        // unknown.
        boolean unknownRelease = unknownJump && release && vehicle.onGround
                && !cache.hasFlag(EntityFlag.HAS_DASH_COOLDOWN);
        // A known pending charge with proven ground that is not already mid-jump.
        boolean knownLaunch = !unknownJump
                && vehicle.horsePendingScale > 0.0f
                && cache.getHorseGround().state() == HorseGround.State.TRUE
                && !vehicle.horseJumping;
        // An IMMOBILE horse still searches an unknown release, but never a known launch.
        if (controls && (unknownRelease
                || knownLaunch && noAiMode != NoAiMode.IMMOBILE)) {
            float factor = HorseJumpBlocks.factor(jumpPrevented);
            // A missing attribute reads as NaN, so it takes the non-finite branch below.
            float strength = cache.getAttribute("minecraft:horse.jump_strength", Float.NaN);
            var effect = cache.getHorseJumpEffect();
            boolean effectKnown = effect.known();
            // With the effect unknown, the boost used is the one it would have if active;
            // selectJump also tries zero.
            float boost = effectKnown ? effect.boost() : effect.uncertainActiveBoost();
            boolean uncertainMaterial = Float.isNaN(factor);
            if (!Float.isFinite(strength) || !Float.isFinite(boost)
                    || !Float.isFinite(cache.getAttribute("minecraft:movement", Float.NaN))) {
                invalidateJumpOnTravel = true;
                player.getMovementTrace().log("horse: jump strength, jump boost or speed is not finite, simulated without launch");
                simulate(cache, box);
            } else if (knownLaunch && effectKnown) {
                float pending = vehicle.horsePendingScale;
                float launchFactor = uncertainMaterial ? 1.0f : factor;
                var launch = HorseJumpPhysics.launch(player.velocity, strength, pending, boost,
                        launchFactor, travelYaw, vehicle.motion.getY());
                var probe = predictSimulation(cache, launch, box);
                if (uncertainMaterial) {
                    var reducedLaunch = HorseJumpPhysics.launch(player.velocity, strength, pending,
                            boost, 0.6f, travelYaw, vehicle.motion.getY());
                    var reducedProbe = predictSimulation(cache, reducedLaunch, box);
                    // Strictly less, so a tie keeps the full-factor launch.
                    if (distanceSquared(reducedProbe) < distanceSquared(probe)) probe = reducedProbe;
                }
                boolean immobileCloser = immobileTrial != null
                        && distanceSquared(immobileTrial) < distanceSquared(probe);
                // The charge is spent only when the launch itself wins, tested by identity; an
                // immobile or mount-trial win leaves it pending.
                var winner = chooseMountStart(immobileCloser ? immobileTrial : probe);
                if (winner == probe) {
                    vehicle.horsePendingScale = 0.0f;
                    vehicle.horseJumping = true;
                }
                commitOutcome(cache, winner);
            } else {
                selectJump(cache, box, strength, factor, uncertainMaterial, boost, !effectKnown, inputKnown);
            }
        } else {
            simulate(cache, box);
        }
    }

    /**
     * Moves the horse a third of the way toward a pending forced target, in position and yaw. For
     * example, x 0 toward x 3 gives x 1. Velocity is zeroed, ground comes from the move, and the
     * ground is not marked as coming from travel.
     */
    private void consumeForcedMove(final EntityCache cache) {
        var move = vehicle.horseForcedMove;
        if (move == null) return;
        // The move is dropped, not applied, when the horse differs, its completion was already
        // seen, or the player is not the first passenger.
        if (!vehicle.matchesForcedHorseEntity(cache) || vehicle.horseForcedCompletionSeen
                || !cache.hasFirstPlayerPassenger(player.uniqueEntityId)) {
            VehicleTicker.dropHorseForcedMove(player, vehicle, "ride or control changed");
            return;
        }
        vehicle.horseForcedMove = null;
        final float alpha = 1.0f / 3.0f;
        var before = player.position;
        var target = move.position();
        player.setPos(new Vec3(
                before.x + (target.x - before.x) * alpha,
                before.y + (target.y - before.y) * alpha,
                before.z + (target.z - before.z) * alpha));
        player.velocity = Vec3.ZERO.clone();
        vehicle.yaw = MathUtil.wrapYaw(vehicle.yaw
                + MathUtil.wrapYaw(move.yaw() - vehicle.yaw) * alpha);
        vehicle.onGround = move.onGround();
        vehicle.horseGroundFromTravel = false;
        player.getMovementTrace().log("horse forced move: consumed target=" + target
                + " position=" + player.position + " yaw=" + vehicle.yaw
                + " onGround=" + vehicle.onGround);
    }

    // Searches jump charges, boosts and block factors for the outcome closest to the client.
    private void selectJump(final EntityCache cache, final Box box, final float strength,
                            final float factor, final boolean uncertainMaterial,
                            final float activeBoost, final boolean uncertainBoost,
                            final boolean inputKnown) {
        var initialVelocity = player.velocity;
        // The no-launch outcome is the baseline to beat; bestRequest -1 means no launch has won.
        var winner = this.predictWithoutLaunch(cache, initialVelocity, box);
        float bestDistanceSquared = this.distanceSquared(winner);
        int bestRequest = -1;
        float bestScale = 0.0f;
        float bestBoost = 0.0f;
        float bestFactor = 0.0f;
        // With known input there is one candidate when a charge is pending, else none, and only
        // the baseline remains. With unknown input, 91 request indices are each mapped to a charge
        // scale.
        int charges = inputKnown
                ? vehicle.horsePendingScale > 0.0f ? 1 : 0
                : 91;

        // An unknown boost and an unknown block factor are each tried both ways.
        int boosts = uncertainBoost && activeBoost != 0.0f ? 2 : 1;
        int factors = uncertainMaterial ? 2 : 1;
        // The index runs over request, then boost, then factor. With two boosts and two factors,
        // index 5 gives request 5/4 = 1, boost (5/2)%2 = 0 (the active boost) and factor 5%2 = 1
        // (0.6).
        for (int index = 0; index < charges * boosts * factors; index++) {
            int request = index / (boosts * factors);
            float scale = inputKnown
                    ? vehicle.horsePendingScale
                    : HorseJumpPhysics.scale(request);
            float boost = index / factors % boosts == 0 ? activeBoost : 0.0f;
            float candidateFactor = uncertainMaterial
                    ? index % factors == 0 ? 1.0f : 0.6f
                    : factor;
            var velocity = HorseJumpPhysics.launch(initialVelocity, strength, scale, boost,
                    candidateFactor, travelYaw, vehicle.motion.getY());
            var candidate = this.predictSimulation(cache, velocity, box);
            float distanceSquared = this.distanceSquared(candidate);
            // Ties prefer the lowest request, then the lower boost, then the higher block factor.
            boolean wins = distanceSquared < bestDistanceSquared
                    || Float.isFinite(distanceSquared) && distanceSquared == bestDistanceSquared
                    && (bestRequest < 0
                    || request < bestRequest
                    || request == bestRequest && (boost < bestBoost
                    || boost == bestBoost && candidateFactor > bestFactor));
            if (wins) {
                winner = candidate;
                bestDistanceSquared = distanceSquared;
                bestRequest = request;
                bestScale = scale;
                bestBoost = boost;
                bestFactor = candidateFactor;
            }
        }
        var selected = this.chooseMountStart(winner); // the mount start may win over the jump
        // When the mount trial wins, the recorded launch values are cleared, so no charge is
        // consumed and the trace shows request -1.
        if (selected != winner) {
            winner = selected;
            bestDistanceSquared = this.distanceSquared(winner);
            bestRequest = -1; // the mount trial did not simulate this charge's velocity
            bestFactor = 0.0f;
            bestBoost = 0.0f;
            bestScale = 0.0f;
        } else if (!(winner instanceof Immobile)) {
            vehicle.horseJumpKnown = true;
        }
        if (bestRequest >= 0) {
            vehicle.horsePendingScale = 0.0f;
            vehicle.horseJumping = true;
        }

        commitOutcome(cache, winner);
        player.getMovementTrace().log("horse jump search: selected request=" + bestRequest
                + " jumpScale=" + bestScale
                + " inputKnown=" + inputKnown
                + " boost=" + bestBoost
                + " distanceSquared=" + bestDistanceSquared
                + " horseKnownAfterCommit=" + vehicle.horseJumpKnown
                + (uncertainMaterial ? " factor=" + bestFactor : ""));
    }

    // Without a movement attribute the horse is held still.
    private void notSimulated(final EntityCache cache) {
        player.getMovementTrace().log("horse: not simulated, no minecraft:movement, held still");
        player.velocity = Vec3.ZERO.clone();
        // With no simulation, the orientation follows the client rotation.
        vehicle.yaw = vehicle.vehicleRotation.getY();
        vehicle.pitch = vehicle.vehicleRotation.getX();
        vehicle.onGround = this.isOnGround(cache);
    }

    /**
     * Mount tick. Start at the client position with the bounded first move when it is
     * near the tracked position, otherwise at the tracked position from rest.
     */
    private void mount(final EntityCache cache) {
        var tracked = cache.getServerPosition();
        // Jump strength caps upward start motion; a missing attribute gives Float.MAX_VALUE,
        // leaving only the vertical cap.
        var firstMove = this.mountStartVelocity(cache,
                cache.getAttribute("minecraft:horse.jump_strength", Float.MAX_VALUE));
        boolean near = this.mountNear(cache, tracked, firstMove);

        // Near: client position with the clamped first move. Far: tracked position at rest.
        player.setPos(near ? player.unvalidatedPosition.clone() : tracked.clone());
        player.velocity = near ? firstMove : Vec3.ZERO.clone();
        vehicle.yaw = vehicle.vehicleRotation.getY();
        vehicle.pitch = vehicle.vehicleRotation.getX();
        vehicle.horseMountStart = null;
        // A motion override suppresses seeding, because mountStartVelocity already returned it.
        if (near && vehicle.motionOverride == null) {
            // Seed the start velocity only when the client claim matches a known first move.
            var claim = player.unvalidatedTickEnd;
            Vec3 startVelocity = null;
            // A claim of exactly (0, -0.0784, 0) is accepted as the start. Applying gravity and
            // drag in applySimulation to a vertical velocity of 0 gives (0 − 0.08) × 0.98 =
            // -0.0784.
            if (claim.x == 0.0f && claim.y == -0.0784f && claim.z == 0.0f) {
                startVelocity = new Vec3(0.0f, -0.0784f, 0.0f);
            } else if (vehicle.motion.getX() == 0.0f && vehicle.motion.getY() == 1.0f) {
                float movement = 0.98f * (cache.getAttribute("minecraft:movement", 0.0f)
                        * AIR_SPEED_SCALE);
                float yaw = vehicle.yaw * 0.017453292F;
                float sin = (float) Math.sin(yaw);
                float cos = (float) Math.cos(yaw);
                var drift = new Vec3((0.0f - sin * movement) * FRICTION_SCALE, -0.0784f,
                        (cos * movement + 0.0f) * FRICTION_SCALE);
                if (claim.x == drift.x && claim.y == drift.y && claim.z == drift.z) {
                    startVelocity = drift;
                }
            }
            if (startVelocity != null) {
                player.velocity = startVelocity;
                vehicle.horseMountStart = startVelocity.clone();
            }
        }
        // Ground comes from a short downward probe, not from travel.
        vehicle.onGround = this.isOnGround(cache);
        player.getMovementTrace().log("horse: mount tick, tracked=" + tracked + " client=" + player.unvalidatedPosition
                + " near=" + near + " yaw=" + vehicle.yaw + " onGround=" + vehicle.onGround);
    }

    /**
     * Client first move, clamped horizontally and vertically to the tracked move plus
     * fixed slack; upward motion is also capped by maxUp.
     */
    private Vec3 mountStartVelocity(final EntityCache cache, final float maxUp) {
        // An override is returned unclamped.
        var override = vehicle.motionOverride;
        if (override != null) return override.clone();
        var client = player.unvalidatedTickEnd;
        if (cache.getCurrent() == null || !MathUtil.finite(client)) return Vec3.ZERO.clone();
        var tracked = cache.getCurrent().getPos().subtract(cache.getCurrent().getPrevPos());
        // Example: a tracked horizontal move (0.3, 0.4) has length 0.5, giving a bound of 0.6. A
        // client horizontal length of 1.2 then scales by 0.5, keeping the direction.
        float horizontalBound = Math.min(MOUNT_START_MAX_HORIZONTAL,
                (float) Math.hypot(tracked.x, tracked.z) + MOUNT_START_SLACK);
        float horizontal = (float) Math.hypot(client.x, client.z);
        float scale = horizontal > horizontalBound ? horizontalBound / horizontal : 1.0f;
        // Example: a tracked y of -0.2 bounds the claim to ±0.3, so a client y of -1 becomes -0.3.
        // Upward motion is further capped by maxUp.
        float maxDown = Math.min(MOUNT_START_MAX_VERTICAL, Math.abs(tracked.y) + MOUNT_START_SLACK);
        float maxUpAllowed = Math.min(maxUp, Math.min(MOUNT_START_MAX_VERTICAL,
                Math.abs(tracked.y) + MOUNT_START_SLACK));
        float y = Math.max(-maxDown, Math.min(client.y, maxUpAllowed));
        var start = new Vec3(client.x * scale, y, client.z * scale);
        if (scale != 1.0f || y != client.y) {
            player.getMovementTrace().log("mount: client velocity " + client
                    + " clamped to " + start + " (tracked move " + tracked + ")");
        }
        return start;
    }

    /** Whether the client position is within the first move's horizontal reach of the horse. */
    private boolean mountNear(final EntityCache cache, final Vec3 tracked,
                              final Vec3 firstMove) {
        var claim = player.unvalidatedPosition;
        // Reach is the horizontal length of the clamped first move.
        float allowance = (float) Math.hypot(firstMove.x, firstMove.z);
        var history = cache.getFollowerHistory();
        var envelope = history == null ? null : history.envelope();
        // The follower envelope is used only when it ticked this tick and is not assumed. The
        // claim is shifted by the entity's y offset and measured against the closer of both sets.
        if (history != null && history.tickedAt(player.tick) && !envelope.assumedNow()) {
            // Closest distance to either the rendered or the shown position set.
            float x = claim.x;
            float y = claim.y + cache.getYOffset();
            float z = claim.z;
            float slack = PositionSet.slack(x, y, z);
            float excess = Math.min(envelope.renderSet().excess(x, y, z, slack),
                    envelope.shownSet().excess(x, y, z, slack));
            return excess <= allowance;
        }
        // Fallback: 3D distance to the tracked position, with the reach widened by the position
        // slack.
        return claim.distanceTo(tracked) <= allowance + PositionSet.slack(
                claim.x, claim.y, claim.z);
    }

    // Continuous ground travel and airborne drift (falling, lifting, or walking off).
    private void simulate(final EntityCache cache, final Box box) {
        var prediction = predictWithoutLaunch(cache, player.velocity, box);
        commitOutcome(cache, chooseMountStart(prediction));
    }

    /**
     * Returns the probe unchanged when there is no mount trial. On an exact tie, the air trial
     * wins only if the ground was FALSE before the window.
     */
    private Outcome chooseMountStart(final Outcome probe) {
        if (mountTrial == null) return probe;
        var air = mountTrial.air();
        float airDistanceSquared = distanceSquared(air);
        float probeDistanceSquared = distanceSquared(probe);
        boolean useAir = airDistanceSquared < probeDistanceSquared
                || airDistanceSquared == probeDistanceSquared
                && mountTrial.before() == HorseGround.State.FALSE;
        player.getMovementTrace().log("horse mount: before=" + mountTrial.before()
                + " air=" + useAir + " airDistanceSquared=" + airDistanceSquared
                + " probeDistanceSquared=" + probeDistanceSquared + " extraTrials=1");
        return useAir ? air : probe;
    }

    /**
     * A grounded no-AI horse may stay immobile; depending on its immobility history
     * it is either always immobile or also tried with movement.
     */
    private NoAiMode noAiMode(final EntityCache cache) {
        // Ground counts as proven from travel, a TRUE ground state or an existing mount trial;
        // otherwise the horse is treated as NORMAL.
        boolean provenGround = vehicle.onGround
                && (vehicle.horseGroundFromTravel
                || cache.getHorseGround().state() == HorseGround.State.TRUE
                || mountTrial != null);
        if (!cache.hasFlag(EntityFlag.NO_AI) || !provenGround) return NoAiMode.NORMAL;
        var history = cache.getHorseImmobility();
        // A horse that can neither slide nor mob-jump is IMMOBILE; one known to be sliding is
        // NORMAL.
        if (!history.slidingPossible() && !history.mobJumpingPossible()) {
            return NoAiMode.IMMOBILE;
        }
        if (Boolean.TRUE.equals(vehicle.horseStandSliding)) return NoAiMode.NORMAL;
        return history.mobJumpingPossible() ? NoAiMode.ALL_AND_IMMOBILE
                : NoAiMode.INPUT_AND_IMMOBILE;
    }

    private float distanceSquared(final Outcome prediction) {
        // A hold is measured from the current, unmoved position to the client claim.
        if (prediction instanceof Immobile) {
            return player.position.squaredDistanceTo(player.unvalidatedPosition);
        }
        return this.distanceSquared(((Simulation) prediction).collision().finalBox());
    }

    private float distanceSquared(final Box box) {
        // A simulation is measured from its final box's position.
        return VehicleData.boxPosition(box).squaredDistanceTo(player.unvalidatedPosition);
    }

    private Outcome predictWithoutLaunch(final EntityCache cache,
                                         final Vec3 velocity,
                                         final Box box) {
        // In IMMOBILE mode no travel is simulated.
        if (noAiMode == NoAiMode.IMMOBILE) return immobileTrial;
        var travel = noAiMode == NoAiMode.INPUT_AND_IMMOBILE
                ? predictSimulation(cache, velocity, box)
                : predictTravelWithoutLaunch(cache, velocity, box);
        if (noAiMode == NoAiMode.NORMAL) return travel;
        // Ties favour staying still.
        return this.distanceSquared(immobileTrial) <= this.distanceSquared(travel)
                ? immobileTrial : travel;
    }

    private Simulation predictTravelWithoutLaunch(final EntityCache cache,
                                                  final Vec3 velocity,
                                                  final Box box) {
        boolean jumpKnown = vehicle.horseJumpKnown && !invalidateJumpOnTravel;
        // On controlled ground while standing is possible, input may be ignored.
        if (vehicle.onGround
                && cache.hasFlag(EntityFlag.WASD_CONTROLLED)
                && !Boolean.FALSE.equals(vehicle.horseStanding)
                && !Boolean.TRUE.equals(vehicle.horseStandSliding)
                && (!jumpKnown || vehicle.horsePendingScale == 0.0f)) {
            // Known standing without sliding moves with zero input.
            if (jumpKnown && Boolean.TRUE.equals(vehicle.horseStanding)
                    && Boolean.FALSE.equals(vehicle.horseStandSliding)) {
                return predictSimulation(cache, velocity, box, true);
            }
            var input = predictSimulation(cache, velocity, box);
            var zero = predictSimulation(cache, velocity, box, true);
            float inputDistanceSquared = this.distanceSquared(input);
            float zeroDistanceSquared = this.distanceSquared(zero);
            // Ties favour the input move.
            return zeroDistanceSquared < inputDistanceSquared ? zero : input;
        }
        return predictSimulation(cache, velocity, box);
    }

    private Simulation predictSimulation(final EntityCache cache,
                                         final Vec3 initialVelocity,
                                         final Box box) {
        // Defaults to full input and the vehicle's current ground flag.
        return this.predictSimulation(cache, initialVelocity, box, false);
    }

    private Simulation predictSimulation(final EntityCache cache,
                                         final Vec3 initialVelocity,
                                         final Box box,
                                         final boolean zeroInput) {
        return this.predictSimulation(cache, initialVelocity, box, zeroInput,
                vehicle.onGround);
    }

    /**
     * One physics step: input to acceleration, added to the initial velocity, then optional
     * slowdown and collision. It does not touch player or vehicle state, so it can be called for
     * as many candidates as needed.
     */
    private Simulation predictSimulation(final EntityCache cache,
                                         final Vec3 initialVelocity,
                                         final Box box,
                                         final boolean zeroInput,
                                         final boolean onGround) {
        float speed = cache.getAttribute("minecraft:movement", 0.0f);
        // Example: motion (1, 1) gives input (0.5, 1), and motion (0, -1) gives forward input
        // -0.25.
        float x = zeroInput ? 0.0f : vehicle.motion.getX() * STRAFE_SCALE;
        float z = zeroInput ? 0.0f
                : vehicle.motion.getY() <= 0.0f
                ? vehicle.motion.getY() * BACKWARD_SCALE : vehicle.motion.getY();
        // The block below is read only on ground; in the air the block friction is 1, so friction
        // is 0.91.
        BoarBlockState below = onGround
                ? player.compensatedWorld.getBlockState(player.getBlockPosBelowThatAffectsMyMovement(), 0)
                : null;
        float blockFriction = below != null ? below.getFriction() : 1.0f;
        float friction = inWater
                ? cache.hasFlag(EntityFlag.SPRINTING) ? WATER_SPRINT_DRAG
                : WATER_DRAG
                : blockFriction * FRICTION_SCALE;
        float acceleration;
        if (inWater) {
            acceleration = cache.getAttribute("minecraft:underwater_movement", WATER_SPEED_DEFAULT);
        } else if (onGround) {
            float accelerationFriction = (below.is(Blocks.SOUL_SAND) ? blockFriction * SOUL_SAND_FRICTION_SCALE : blockFriction)
                    * FRICTION_SCALE;
            // A zero friction falls back to a ratio of 1 instead of dividing by zero. Soul sand
            // raises only the friction used for acceleration, not the drag.
            float ratio = GROUND_DRAG / (accelerationFriction == 0.0f ? GROUND_DRAG : accelerationFriction);
            acceleration = speed * (ratio * (ratio * ratio));
        } else {
            acceleration = speed * AIR_SPEED_SCALE;
        }
        float vx = initialVelocity.x;
        float vy = initialVelocity.y;
        float vz = initialVelocity.z;

        float inputLengthSquared = x * x + z * z;
        if (inputLengthSquared >= MIN_INPUT_SQR) {
            // Longer inputs are scaled to unit length, while shorter ones keep their size. Input
            // (0.5, 1) has length ≈ 1.118, so each part is multiplied by acceleration / 1.118.
            float scale = acceleration / Math.max(1.0f,
                    (float) Math.sqrt(inputLengthSquared));
            x *= scale;
            z *= scale;
            float angle = travelYaw * 0.017453292F;
            float sin = (float) Math.sin(angle);
            float cos = (float) Math.cos(angle);
            // Rotates the local input by the travel yaw into world x and z.
            vx += cos * x - sin * z;
            vz += cos * z + sin * x;
        }
        var slowdown = vehicle.slowdown;
        var movement = new Vec3(vx, vy, vz);
        if (slowdown != null) {
            // The slowdown scales the whole velocity, vertical included; applySimulation then
            // zeroes the velocity after the move.
            movement = movement.multiply(slowdown);
        }
        // In the air, jumps count as not prevented, so a controlled horse uses the higher step.
        Boolean stepJumpPrevented = onGround ? jumpPrevented : Boolean.FALSE;
        // An unknown block under the horse tries both step heights.
        float[] stepHeights = !cache.hasFlag(EntityFlag.WASD_CONTROLLED)
                || Boolean.TRUE.equals(stepJumpPrevented)
                ? new float[]{STEP_HEIGHT_BASE}
                : stepJumpPrevented == null
                ? new float[]{STEP_HEIGHT_CONTROLLED, STEP_HEIGHT_BASE}
                : new float[]{STEP_HEIGHT_CONTROLLED};
        if (stepHeights.length > 1 && Boar.getInstance().getPlatform().developerDebug()) {
            player.getMovementTrace().log("horse: unknown block under the horse,"
                    + " trying both step heights (client-fitted pick)");
        }
        Collider.MoveResult result = null;
        float stepHeight = stepHeights[0];
        // A move longer than 16 blocks marks the collision as unknown.
        boolean clamped = movement.lengthSquared() > 256.0F;
        boolean collisionKnown;
        // Collision is known only when every block read was known and the move was not clamped.
        try (var reads = player.compensatedWorld.trackBlockReads()) {
            float distanceSquared = Float.POSITIVE_INFINITY;
            for (float candidateStep : stepHeights) {
                var candidateResult = Collider.collideBox(
                        player, box, movement, candidateStep, onGround);
                float candidateDistanceSquared = this.distanceSquared(
                        candidateResult.finalBox());
                // The first height is always taken; later ones must be strictly closer, so ties
                // keep the controlled height.
                if (result == null || candidateDistanceSquared < distanceSquared) {
                    distanceSquared = candidateDistanceSquared;
                    result = candidateResult;
                    stepHeight = candidateStep;
                }
            }
            collisionKnown = reads.known() && !clamped;
        }
        return new Simulation(movement, result, friction, speed, acceleration,
                collisionKnown, zeroInput, onGround, stepHeight, slowdown != null);
    }

    private record Immobile() implements Outcome {
        /**
         * Holding still reads no blocks, so it always counts as known.
         */
        @Override
        public boolean collisionKnown() {
            return true;
        }
    }

    /**
     * Keeps the inputs of a trial so applySimulation can finish the step and trace it.
     */
    private record Simulation(Vec3 movement,
                              Collider.MoveResult collision,
                              float friction,
                              float speed,
                              float acceleration,
                              boolean collisionKnown,
                              boolean zeroInput,
                              boolean onGround,
                              float stepHeight,
                              boolean slowed) implements Outcome {
    }

    /**
     * Holds zero velocity and keep the position. Simulations go through applySimulation, and
     * eligible known collisions are then marked as physics outcomes.
     */
    private void commitOutcome(final EntityCache cache, final Outcome outcome) {
        if (outcome instanceof Immobile) {
            // An immobile horse keeps its position and loses its velocity.
            player.velocity = Vec3.ZERO.clone();
            vehicle.horseGroundFromTravel = true;
            this.endStandSliding();
            player.getMovementTrace().log("horse noai: immobile=true"
                    + " slidingPossible=" + cache.getHorseImmobility().slidingPossible()
                    + " mobJumpingPossible=" + cache.getHorseImmobility().mobJumpingPossible());
            return;
        }
        // A non-finite jump input invalidates the jump whichever outcome wins.
        if (invalidateJumpOnTravel) vehicle.invalidateHorseJump();
        this.applySimulation(cache, (Simulation) outcome);
        if (matchedClaimEligible && outcome.collisionKnown()) {
            vehicle.markHorsePhysicsOutcome(player, cache);
        }
    }

    /**
     * Ends standing slide once standing is known to be false.
     */
    private void endStandSliding() {
        if (Boolean.FALSE.equals(vehicle.horseStanding)) {
            vehicle.horseStandSliding = false;
            // Also flags the sliding state to be cleared.
            vehicle.pendingSlidingClear = true;
        }
    }

    /**
     * Finishes the chosen step in this order: collision stops, slowdown, ground and landing, drag
     * and gravity, climb-out, effects of blocks inside the box, then the new velocity and
     * position.
     */
    private void applySimulation(final EntityCache cache, final Simulation simulation) {
        vehicle.yaw = travelYaw;
        vehicle.pitch = travelPitch;
        vehicle.horseGroundFromTravel = true;

        var movement = simulation.movement();
        var result = simulation.collision();
        float friction = simulation.friction();

        float vx = movement.x;
        float vy = movement.y;
        float vz = movement.z;
        var moved = result.clippedMovement();
        float startY = player.position.y;

        // Axes blocked by the collision are stopped before drag.
        var stopped = VehicleTicker.stopOnCollision(player, movement, moved, vx, vy, vz);
        vx = stopped.x;
        vy = stopped.y;
        vz = stopped.z;

        // A slowed move stops fully, and the slowdown is spent for this tick.
        if (simulation.slowed()) {
            vx = vy = vz = 0.0f;
            player.getMovementTrace().log("horse: block slowdown " + vehicle.slowdown + " applied, velocity zeroed");
            vehicle.slowdown = null;
        }

        boolean wasOnGround = simulation.onGround();
        float differenceY = Math.abs(moved.y - movement.y);
        // Ground means a downward move was clipped, as when -0.0784 is clipped to 0. It also holds
        // when a grounded horse moved with a vertical movement of exactly zero.
        vehicle.onGround = moved.y != movement.y && movement.y < 0.0f
                || wasOnGround && differenceY <= GenericMath.FLT_EPSILON
                && movement.y == 0.0f;
        // Outside a mount trial, landing from the air ends standing; with a trial, only a
        // confirmed landing does.
        if (mountTrial == null && !wasOnGround && vehicle.onGround) {
            vehicle.horseStanding = false; // landing from the air ends standing
        }
        boolean landed = cache.getHorseGround().travel(result.requestedMovement().y,
                moved.y, simulation.collisionKnown());
        if (mountTrial != null && landed) {
            vehicle.horseStanding = false;
        }
        this.endStandSliding();
        if (landed && vehicle.matchesMountedEntity(cache)
                && cache.hasFirstPlayerPassenger(player.uniqueEntityId)) {
            vehicle.horseLanded();
        }

        // In water, drag comes before gravity: a vertical velocity of 0 becomes -0.02.
        if (inWater) {
            vx *= friction;
            vy *= WATER_DRAG;
            vz *= friction;
            vy -= WATER_GRAVITY;
        } else {
            // In the air, gravity comes before drag: 0 becomes -0.0784. Horizontal values within
            // FLT_EPSILON are snapped to 0.
            vy = (vy - GRAVITY) * VERTICAL_DRAG;
            vx = Math.abs(vx) <= GenericMath.FLT_EPSILON ? 0.0f : vx * friction;
            vz = Math.abs(vz) <= GenericMath.FLT_EPSILON ? 0.0f : vz * friction;
        }
        vehicle.box = result.finalBox();

        // Climb out of liquid when the lifted box is free of blocks and fluid.
        if (inWater && player.horizontalCollision) {
            // The lift undoes this tick's rise or drop, then adds 0.6 plus the new vertical
            // velocity.
            float lift = startY - VehicleData.boxPosition(vehicle.box).y
                    + CLIMB_OUT_LIFT + vy;
            var climb = vehicle.box.offset(vx, lift, vz);
            if (player.compensatedWorld.noCollision(climb)
                    && !player.containsFluid(climb)) {
                vy = CLIMB_OUT_VELOCITY;
                player.getMovementTrace().log("horse: climb out of liquid, y velocity set to 0.3");
            }
        }
        // Block effects are applied last, to the velocity that feeds the next tick.
        var inside = insideBlocks(vx, vy, vz);
        vx = inside.x;
        vy = inside.y;
        vz = inside.z;

        player.velocity = new Vec3(vx, vy, vz);
        // The position follows the collided box, not the unclipped movement.
        player.setPos(VehicleData.boxPosition(vehicle.box));
        player.getMovementTrace().log("horse: speed=" + simulation.speed()
                + " acceleration=" + simulation.acceleration() + " friction=" + friction
                + " inWater=" + inWater + " stepHeight=" + simulation.stepHeight()
                + " yaw=" + vehicle.yaw + " clientYaw=" + vehicle.vehicleRotation.getY()
                + " pitch=" + vehicle.pitch
                + " movement=" + movement + " moved=" + moved);
        player.getMovementTrace().log("horse stand: standing=" + vehicle.horseStanding
                + " sliding=" + vehicle.horseStandSliding + " zeroInput=" + simulation.zeroInput());
    }

    // Applies the effects of blocks inside the horse box to the velocity.
    private Vec3 insideBlocks(float vx, float vy, float vz) {
        var box = vehicle.box;
        // The box is shrunk by 0.001, so faces that only touch a block do not count. A box from x
        // 1.0 to 2.0 scans only block 1.
        int minX = GenericMath.floor(box.minX + 0.001f);
        int minY = GenericMath.floor(box.minY + 0.001f);
        int minZ = GenericMath.floor(box.minZ + 0.001f);
        int maxX = GenericMath.floor(box.maxX - 0.001f);
        int maxY = GenericMath.floor(box.maxY - 0.001f);
        int maxZ = GenericMath.floor(box.maxZ - 0.001f);

        int honey = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    var block = player.compensatedWorld.getBlockState(x, y, z, 0);
                    if (block.is(Blocks.HONEY_BLOCK)) {
                        honey++;
                    } else if (block.is(Blocks.COBWEB)) {
                        // These calls change vehicle.slowdown, which predictSimulation reads on a
                        // later tick.
                        VehicleTicker.slowDownInCobweb(vehicle);
                    } else if (block.is(Blocks.POWDER_SNOW)) {
                        VehicleTicker.slowDownInPowderSnow(vehicle);
                    } else if (block.is(Blocks.SWEET_BERRY_BUSH)) {
                        VehicleTicker.slowDown(vehicle, 0.8f, 0.75f, 0.8f);
                    } else if (block.is(Blocks.BUBBLE_COLUMN)) {
                        // Drag columns pull down, others push up; stronger with air above.
                        boolean drag = block.get(Properties.DRAG);
                        boolean top = player.compensatedWorld.getBlockState(x, y + 1, z, 0).isAir();
                        float before = vy;
                        if (top) {
                            // Each column block in the box applies again. From a rising top block,
                            // 1.75 becomes min(1.8, 1.85) = 1.8.
                            vy = drag ? Math.max(-0.9f, vy - 0.03f) : Math.min(1.8f, vy + 0.1f);
                        } else {
                            vy = drag ? Math.max(-0.3f, vy - 0.03f) : Math.min(0.7f, vy + 0.06f);
                        }
                        player.getMovementTrace().log("horse: bubble column at " + x + "," + y + "," + z
                                + " top=" + top + " y velocity " + before + " -> " + vy);
                    }
                }
            }
        }
        // Honey is counted but has no effect in water.
        if (!inWater) {
            var honeyed = VehicleTicker.slowDownOnHoney(honey, vx, vy, vz);
            vx = honeyed.x;
            vy = honeyed.y;
            vz = honeyed.z;
        }
        if (honey > 0 || vehicle.slowdown != null) {
            player.getMovementTrace().log("horse: inside honey=" + honey
                    + " (in water " + inWater + ") next slowdown=" + vehicle.slowdown);
        }
        return new Vec3(vx, vy, vz);
    }

    private boolean isOnGround(final EntityCache cache) {
        // Uses the cache dimensions at the player position, probes 0.001 down with no step, and
        // reports ground when the probe was clipped.
        var box = cache.getDimensions().getBoxAt(player.position.x, player.position.y, player.position.z);
        var probe = new Vec3(0.0f, -GROUND_PROBE, 0.0f);
        return Collider.collideBox(player, box, probe, 0.0f, false)
                .clippedMovement().y != probe.y;
    }

    @Override
    public String name() {
        return "horse";
    }
}
