package ac.boar.anticheat.compensated.world;

import ac.boar.anticheat.ack.types.ChunkLoadAck;
import ac.boar.anticheat.ack.types.SubChunkLoadAck;
import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.player.data.VehicleType;
import ac.boar.anticheat.prediction.vehicle.FollowerHistory;
import ac.boar.anticheat.util.Dimension;
import ac.boar.anticheat.util.geyser.BoarChunkSection;
import ac.boar.anticheat.util.math.Box;
import ac.boar.mappings.block.BlockMappings;
import ac.boar.mappings.entity.EntityDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.GenericMath;
import org.cloudburstmc.math.vector.Vector3i;

/**
 * The world as the client has acknowledged it: chunks and the entities it can see, keyed by
 * runtime id. Entities wait in pendingEntities until the client acknowledges their spawn.
 */
@RequiredArgsConstructor
public class CompensatedWorldImpl {
    private final BoarPlayer player;
    @Getter
    private final Map<Long, EntityCache> entities = new LinkedHashMap<>();
    @Getter
    private final Map<Long, EntityCache> pendingEntities = new LinkedHashMap<>();

    public EntityCache getEntity(long runtimeId) {
        return this.entities.get(runtimeId);
    }

    /**
     * The definition of a tracked entity, pending or live; null for an id nothing tracks.
     */
    public EntityDefinition definitionByRuntimeId(long runtimeId) {
        EntityCache entity = this.entities.get(runtimeId);
        if (entity == null) entity = this.pendingEntities.get(runtimeId);
        return entity == null ? null : entity.getDefinition();
    }

    // What rawAt returns for a block of an unknown chunk or section.
    private static final long UNKNOWN_RAW = Long.MIN_VALUE;

    private final BlockMappings mappings = BlockMappings.get();
    // Chunk columns by chunkKey(x, z); each holds one section per 16 blocks of the dimension.
    private final Map<Long, Column> chunks = new HashMap<>();
    // Every open trackBlockReads(); an unknown read marks all of them.
    private final List<KnownBlockReads> openReads = new ArrayList<>();
    private Dimension dimension = Dimension.OVERWORLD;
    // The boat whose collision box BoatTopRetry shifts for a replay, and by how much.
    private EntityCache shiftedBoat;
    private float collisionShift;

    /**
     * A column's sections, bottom up, and which of them the client is known to have; a known
     * section is never null.
     */
    private record Column(BoarChunkSection[] sections, boolean[] known) {
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    public int getMinY() {
        return this.dimension.minY;
    }

    public int getHeightY() {
        return this.dimension.heightY;
    }

    /**
     * A new dimension drops every chunk of the old one.
     */
    public void setDimension(Dimension dimension) {
        if (dimension != this.dimension) {
            this.chunks.clear();
        }
        this.dimension = dimension;
    }

    /**
     * Installs an acknowledged chunk. The client only has chunks of the dimension it is in, so a
     * chunk of another dimension switches the world to it first. A chunk whose arrays do not both
     * have one entry per section of the dimension is ignored.
     */
    public void loadChunk(ChunkLoadAck ack) {
        this.setDimension(ack.dimension());
        int count = this.dimension.sectionCount();
        if (ack.sections().length != count || ack.knownSections().length != count) {
            return;
        }
        boolean[] known = new boolean[count];
        for (int i = 0; i < count; i++) {
            known[i] = ack.knownSections()[i] && ack.sections()[i] != null;
        }
        this.chunks.put(chunkKey(ack.chunkX(), ack.chunkZ()), new Column(ack.sections().clone(), known));
    }

    /**
     * Installs one acknowledged section, starting a column with every other section unknown if
     * the chunk has none yet. sectionY is the section's y in blocks divided by 16.
     */
    public void loadSubChunk(SubChunkLoadAck ack) {
        this.setDimension(ack.dimension());
        int index = ack.sectionY() - (this.getMinY() >> 4);
        int count = this.dimension.sectionCount();
        if (index < 0 || index >= count) {
            return;
        }
        Column column = this.chunks.computeIfAbsent(chunkKey(ack.chunkX(), ack.chunkZ()),
                key -> new Column(new BoarChunkSection[count], new boolean[count]));
        column.sections()[index] = ack.section();
        column.known()[index] = ack.known() && ack.section() != null;
    }

    public boolean isChunkLoadedAt(float x, float z) {
        return this.chunks.containsKey(chunkKey(GenericMath.floor(x) >> 4, GenericMath.floor(z) >> 4));
    }

    /**
     * Whether every chunk column holding blocks minX..maxX and minZ..maxZ (inclusive) is loaded.
     */
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                if (!this.chunks.containsKey(chunkKey(chunkX, chunkZ))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The known section holding block y of column x/z; null when the chunk or section is unknown
     * or y lies outside the dimension.
     */
    private BoarChunkSection knownSection(int x, int y, int z) {
        Column column = this.chunks.get(chunkKey(x >> 4, z >> 4));
        if (column == null || y < this.getMinY() || y >= this.getHeightY()) {
            return null;
        }
        int index = (y - this.getMinY()) >> 4;
        return column.known()[index] ? column.sections()[index] : null;
    }

    /**
     * The raw runtime id, or UNKNOWN_RAW. Outside the dimension's height everything is air.
     */
    private long rawAt(int x, int y, int z, int layer) {
        if (y < this.getMinY() || y >= this.getHeightY()) {
            return this.mappings.airId();
        }
        BoarChunkSection section = this.knownSection(x, y, z);
        return section == null ? UNKNOWN_RAW : section.get(x & 15, y & 15, z & 15, layer);
    }

    /**
     * Never null: an unknown block reads as air and an unmapped one as a state without a block,
     * and both make the open KnownBlockReads unknown.
     */
    public BoarBlockState getBlockState(int x, int y, int z, int layer) {
        long raw = this.rawAt(x, y, z, layer);
        BoarBlockState state = raw == UNKNOWN_RAW ? null : this.mappings.getState((int) raw);
        if (state == null) {
            this.markUnknown();
            return raw == UNKNOWN_RAW ? this.mappings.air() : this.mappings.unmapped();
        }
        return state;
    }

    public BoarBlockState getBlockState(Vector3i pos, int layer) {
        return this.getBlockState(pos.getX(), pos.getY(), pos.getZ(), layer);
    }

    /**
     * The raw id when it is known and in the palette; otherwise empty, and the read is unknown.
     */
    public OptionalInt getKnownMappedRawBlockAt(int x, int y, int z, int layer) {
        long raw = this.rawAt(x, y, z, layer);
        if (raw == UNKNOWN_RAW || this.mappings.getState((int) raw) == null) {
            this.markUnknown();
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) raw);
    }

    /**
     * The raw id when it is known, mapped or not; otherwise empty, and the read is unknown.
     */
    public OptionalInt getKnownRawBlockAt(int x, int y, int z, int layer) {
        long raw = this.rawAt(x, y, z, layer);
        if (raw == UNKNOWN_RAW) {
            this.markUnknown();
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) raw);
    }

    /**
     * Counts a read of the block for the open KnownBlockReads without returning it.
     */
    public void observeBlockRead(int x, int y, int z, int layer) {
        this.getBlockState(x, y, z, layer);
    }

    /**
     * Sets a block of a known section, as when a boat breaks a lily pad; nothing for an unknown one.
     */
    public void updateBlock(Vector3i pos, int layer, int runtimeId) {
        BoarChunkSection section = this.knownSection(pos.getX(), pos.getY(), pos.getZ());
        if (section != null) {
            section.set(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, layer, runtimeId);
        }
    }

    /**
     * Records, until closed, whether every block read was known. Trackers nest: a read counts for
     * every tracker open at the time.
     */
    public KnownBlockReads trackBlockReads() {
        KnownBlockReads reads = new KnownBlockReads(this);
        this.openReads.add(reads);
        return reads;
    }

    private void markUnknown() {
        for (KnownBlockReads reads : this.openReads) {
            reads.known = false;
        }
    }

    public static final class KnownBlockReads implements AutoCloseable {
        private final CompensatedWorldImpl world;
        private boolean known = true;

        private KnownBlockReads(CompensatedWorldImpl world) {
            this.world = world;
        }

        public boolean known() {
            return this.known;
        }

        @Override
        public void close() {
            this.world.openReads.remove(this);
        }
    }

    /**
     * Adds to into the collision boxes of the blocks (layer 0) that intersect box, in world
     * coordinates, and returns into. Blocks one cell below are read too, since a shape such as a
     * fence gate reaches up to 1.5.
     */
    public List<Box> collectColliders(List<Box> into, Box box) {
        int minX = GenericMath.floor(box.minX), maxX = GenericMath.floor(box.maxX);
        int minY = GenericMath.floor(box.minY) - 1, maxY = GenericMath.floor(box.maxY);
        int minZ = GenericMath.floor(box.minZ), maxZ = GenericMath.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BoarBlockState state = this.getBlockState(x, y, z, 0);
                    if (state.getCollisionBoxes().isEmpty()) {
                        continue;
                    }
                    for (Box shape : state.findCollision(this.player, Vector3i.from(x, y, z), box, false)) {
                        if (shape.intersects(box)) {
                            into.add(shape);
                        }
                    }
                }
            }
        }
        return into;
    }

    /**
     * The boxes of the boats that intersect box: boats are solid to the player and to other
     * vehicles, but not to the one the player rides.
     */
    public List<Box> getEntityCollisions(Box box) {
        List<Box> boxes = new ArrayList<>();
        EntityCache mount = this.player.vehicleData == null ? null : this.player.vehicleData.mountedEntity;
        for (EntityCache entity : this.entities.values()) {
            if (entity == mount || entity.getVehicleType() != VehicleType.BOAT) {
                continue;
            }
            Box collision = this.boatCollisionBox(entity);
            if (collision != null && collision.intersects(box)) {
                boxes.add(collision);
            }
        }
        return boxes;
    }

    /**
     * The shifted boat collides at its trusted box moved by the shift; any other at its current
     * box.
     */
    private Box boatCollisionBox(EntityCache boat) {
        if (boat == this.shiftedBoat) {
            Box trusted = this.trustedBoatCollisionBox(boat);
            if (trusted != null) {
                return trusted.offset(0.0F, this.collisionShift, 0.0F);
            }
        }
        if (boat.getCurrent() == null || boat.getDimensions() == null) {
            return null;
        }
        return boat.getCurrent().getBoundingBox();
    }

    /**
     * No block or boat intersects box.
     */
    public boolean noCollision(Box box) {
        return this.collectColliders(this.getEntityCollisions(box), box).isEmpty();
    }

    /**
     * The box of a boat where the client renders it, when its follower history is remote and its
     * arrival clock trusted; null otherwise. The render pose is in actor space, so the boat's Y
     * offset is taken off.
     */
    public Box trustedBoatCollisionBox(EntityCache boat) {
        FollowerHistory history = boat.getFollowerHistory();
        if (boat.getVehicleType() != VehicleType.BOAT || boat.getDimensions() == null || history == null
                || history.isLocallyPredicted() || history.untrustedClockReason() != null) {
            return null;
        }
        float x = history.renderX(), y = history.renderY() - boat.getYOffset(), z = history.renderZ();
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            return null;
        }
        return boat.getDimensions().getBoxAt(x, y, z);
    }

    /**
     * Until cleared, the boat collides at its trusted box moved up by shift (down when negative).
     */
    public void setCollisionShift(EntityCache boat, float shift) {
        this.shiftedBoat = boat;
        this.collisionShift = shift;
    }

    public void clearCollisionShift() {
        this.shiftedBoat = null;
        this.collisionShift = 0.0F;
    }
}
