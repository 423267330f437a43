package ac.boar.anticheat.compensated.world;

import ac.boar.anticheat.compensated.cache.entity.EntityCache;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.mappings.entity.EntityDefinition;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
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

    // Placeholder members below until the world and collision issues land.
    public BoarBlockState getBlockState(int x, int y, int z, int layer) { return new BoarBlockState(); }
    public BoarBlockState getBlockState(Vector3i pos, int layer) { return getBlockState(pos.getX(), pos.getY(), pos.getZ(), layer); }
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) { return false; }
    public boolean isChunkLoadedAt(float x, float z) { return false; }
    public int getMinY() { return -64; }
    public int getHeightY() { return 320; }
    public KnownBlockReads trackBlockReads() { return new KnownBlockReads(); }
    public OptionalInt getKnownMappedRawBlockAt(int x, int y, int z, int layer) { return OptionalInt.empty(); }
    public OptionalInt getKnownRawBlockAt(int x, int y, int z, int layer) { return OptionalInt.empty(); }
    public void observeBlockRead(int x, int y, int z, int layer) { }
    public List<Box> collectColliders(List<Box> into, Box box) { return into; }
    public List<Box> getEntityCollisions(Box box) { return new java.util.ArrayList<>(); }
    public boolean noCollision(Box box) { return true; }
    public void updateBlock(Vector3i pos, int layer, int runtimeId) { }
    public Box trustedBoatCollisionBox(EntityCache boat) { return null; }
    public void setCollisionShift(EntityCache boat, float shift) { }
    public void clearCollisionShift() { }
    public void setDimension(ac.boar.anticheat.util.Dimension dimension) { }
    public void loadChunk(ac.boar.anticheat.ack.types.ChunkLoadAck ack) { }
    public void loadSubChunk(ac.boar.anticheat.ack.types.SubChunkLoadAck ack) { }

    public static final class KnownBlockReads implements AutoCloseable {
        public boolean known() { return false; }
        @Override
        public void close() { }
    }
}
