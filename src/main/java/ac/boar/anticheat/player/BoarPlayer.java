package ac.boar.anticheat.player;

import ac.boar.anticheat.ack.Acknowledgment;
import ac.boar.anticheat.check.CheckHolder;
import ac.boar.anticheat.check.impl.prediction.Prediction;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.data.EntityDimensions;
import ac.boar.anticheat.player.data.FlagTracker;
import ac.boar.anticheat.player.data.HorseJumpInput;
import ac.boar.anticheat.player.data.StaticSeatData;
import ac.boar.anticheat.player.data.StaticSeatTracker;
import ac.boar.anticheat.player.data.VehicleData;
import ac.boar.anticheat.prediction.engine.data.Possibility;
import ac.boar.anticheat.prediction.engine.data.VectorType;
import ac.boar.anticheat.prediction.ticker.base.EntityTicker;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.teleport.TeleportUtil;
import ac.boar.anticheat.util.LatencyUtil;
import ac.boar.anticheat.util.MovementTrace;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.block.BlockMappings;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;

import org.cloudburstmc.math.GenericMath;
import org.cloudburstmc.math.vector.Vector2f;
import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.protocol.bedrock.data.InputMode;
import org.cloudburstmc.protocol.bedrock.data.PlayerAuthInputData;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Everything the program knows of one player: the acknowledged world, the predicted movement and
 * what the client claims for the current input.
 */
public final class BoarPlayer {
    // Bedrock reports the player at its eyes; the entity position is that less this offset.
    private static final float PLAYER_Y_OFFSET = 1.62F;

    @Getter
    private final GeyserSession session;
    @Getter
    private final LatencyUtil latencyUtil = new LatencyUtil(this);
    @Getter
    private final TeleportUtil teleportUtil = new TeleportUtil(this);
    @Getter
    private final MovementTrace movementTrace = new MovementTrace();
    @Getter
    private final CheckHolder checkHolder = new CheckHolder();
    @Getter
    private final FlagTracker flagTracker = new FlagTracker();
    @Getter
    private final Set<PlayerAuthInputData> inputData = EnumSet.noneOf(PlayerAuthInputData.class);
    public final FollowerHistory.ArrivalClock arrivalClock = new FollowerHistory.ArrivalClock();

    public final CompensatedWorldImpl compensatedWorld = new CompensatedWorldImpl(this);
    public final BlockMappings mappingInfo = BlockMappings.get();
    public final StaticSeatTracker staticSeatTracker = new StaticSeatTracker();
    public final HorseJumpInput horseJumpInput = new HorseJumpInput();
    public StaticSeatData staticSeat;
    public VehicleData vehicleData;

    public long runtimeEntityId, uniqueEntityId;
    // Unique ids of the other players sent to the client, until their removal is sent.
    public final Set<Long> playerUniqueIds = new HashSet<>();
    public long tick, simulationFrame, inputArrivalNs;
    public long acceptedInputEpoch, acceptedInputCount;
    public long lastAcceptedBoatTakeoverInput = Long.MIN_VALUE;

    public Vec3 position = Vec3.ZERO.clone();
    public Vec3 velocity = Vec3.ZERO.clone();
    public Vec3 unvalidatedPosition = Vec3.ZERO.clone();
    public Vec3 unvalidatedTickEnd = Vec3.ZERO.clone();
    public Vec3 lastTickFinalVelocity = Vec3.ZERO.clone();
    public EntityDimensions dimensions = EntityDimensions.fixed(0.6F, 1.8F);
    public Box boundingBox = this.dimensions.getBoxAt(this.position);
    public float nativeOriginY = PLAYER_Y_OFFSET;
    public Vector3f seatOffset = Vector3f.ZERO;
    public Possibility bestPossibility = new Possibility(Vec3.ZERO.clone(), VectorType.NORMAL);
    // The server motion of the player the client has acknowledged and no on-foot run has used yet.
    public Vec3 acknowledgedMotion;
    // The input's movement vector (x strafe, y forward).
    public Vector2f inputMotion = Vector2f.ZERO;

    public float yaw, pitch;
    public InputMode inputMode = InputMode.UNDEFINED;
    public boolean onGround, verticalCollision, horizontalCollision;
    public boolean dead, inLoadingScreen, insideUnloadedChunk;
    public int pendingDimensionSwitches;
    // -1 while no glide boost is active, else the boost ticks that remain.
    public int glideBoostTicks = -1;

    public BoarPlayer(GeyserSession session) {
        this.session = session;
        this.checkHolder.add(new Prediction(this));
    }

    /**
     * Tracked entities by runtime id; the compensated world answers for them.
     */
    public CompensatedWorldImpl getEntityAccessor() {
        return this.compensatedWorld;
    }

    public float getYOffset() {
        return PLAYER_Y_OFFSET;
    }

    public float getPlayerYOffset() {
        return this.getYOffset();
    }

    public float getPosAcceptanceLimit() {
        return 1.0E-4F;
    }

    public float getPositionUlp() {
        return Math.ulp(Math.max(Math.abs(this.position.x), Math.max(Math.abs(this.position.y), Math.abs(this.position.z))));
    }

    public boolean disableMitigations() {
        return false;
    }

    public void setPos(Vec3 pos) {
        this.setPos(pos, true);
    }

    /**
     * Moves the predicted position; the native origin follows it. updateBox also rebuilds the
     * bounding box around it.
     */
    public void setPos(Vec3 pos, boolean updateBox) {
        this.position = pos;
        EntityCache mount = this.vehicleData == null ? null : this.vehicleData.mountedEntity;
        // While riding, the position is the mount's, so its origin uses the mount's offset.
        this.nativeOriginY = pos.y + (mount != null ? mount.getYOffset() : PLAYER_Y_OFFSET);
        if (updateBox) {
            this.boundingBox = this.dimensions.getBoxAt(pos);
        }
    }

    public void clearMovementForImmobileInput() {
        this.velocity = Vec3.ZERO.clone();
        this.horizontalCollision = false;
        this.verticalCollision = false;
    }

    public Vector3i getBlockPosBelowThatAffectsMyMovement() {
        return Vector3i.from(GenericMath.floor(this.position.x), GenericMath.floor(this.position.y - 0.5000001F), GenericMath.floor(this.position.z));
    }

    public boolean containsFluid(Box box) {
        return new EntityTicker(this).touchesFluid(box);
    }

    public void queueAcknowledgment(Acknowledgment ack) {
        this.latencyUtil.queue(ack);
    }

    public void sendLatencyStack(Acknowledgment ack) {
        this.latencyUtil.sendStack(ack);
    }

    /**
     * Builds this tick's driver-switch state of a boat: the pose before and after the follower
     * history's step of this input.
     */
    public void tickDriverSwitch(EntityCache entity) {
        FollowerHistory history = entity.getFollowerHistory();
        entity.beginDriverSwitchTick(history);
        if (history != null && !history.isLocallyPredicted() && !history.tickedAt(this.tick)) {
            history.tick(this.inputArrivalNs, this.latencyUtil.nowLowerBoundNs(), this.tick);
        }
        entity.finishDriverSwitchTick(history);
    }
}
