/*
 * Chooses where a player lands when leaving a static seat, using only block data that the
 * compensated world reports as known. select tries up to 24 standing spots in the neighbouring
 * blocks. For each spot it asks floorHeight for a support surface and clear for free space over
 * the player's box, and it returns the first spot that fits as a Result with its candidate number.
 * When no neighbour fits, it falls back to the player's current box centre with candidate 0. An
 * unknown, waterlogged or shape-ambiguous block makes the whole selection return null, so callers
 * treat null as undecidable rather than as blocked.
 */
package ac.boar.anticheat.player.data;

import ac.boar.anticheat.compensated.world.CompensatedWorldImpl;
import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.MathUtil;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.block.Block;
import ac.boar.mappings.block.BlockMappings;

import java.util.List;
import java.util.OptionalInt;

import org.cloudburstmc.math.vector.Vector3f;
import org.cloudburstmc.math.vector.Vector3i;
import org.cloudburstmc.nbt.NbtMap;
import org.cloudburstmc.protocol.bedrock.data.definitions.SimpleBlockDefinition;

public final class StaticSeatExit {
    private StaticSeatExit() {
    }

    /**
     * origin is the new position before the caller subtracts the y offset; candidate is 1 to 24
     * for a neighbour spot and 0 for the fallback.
     */
    public record Result(Vec3 origin, int candidate) {
    }

    // Neighbouring (x, z) offsets around the seat block, tried in order for each vertical offset.
    private static final int[][] DIRECTIONS = {{0,-1},{0,1},{1,-1},{1,1},{-1,-1},{-1,1},{1,0},{-1,0}};
    /**
     * All eight directions are tried at the same level first, then one block up, then one block
     * down.
     */
    private static final int[] VERTICAL_OFFSETS = {0, 1, -1};

    /**
     * Actor origin plus the seat offset rotated by the actor's spawn yaw through
     * MathUtil.seatShift.
     */
    public static Vector3f seatOrigin(StaticSeatTracker.Actor actor, Vector3f seatOffset) {
        Vector3f relative = MathUtil.seatShift(actor.yaw, seatOffset);
        return Vector3f.from(
                actor.origin.getX() + relative.getX(),
                actor.origin.getY() + relative.getY(),
                actor.origin.getZ() + relative.getZ()
        );
    }

    public static Result select(BoarPlayer player, StaticSeatTracker.Actor actor) {
        Vector3f seat = seatOrigin(actor, player.seatOffset);
        Box box = player.boundingBox;
        // Width is capped at one block and reused as depth, so the exit box is square and fits
        // inside one neighbour column.
        float width = Math.min(box.maxX - box.minX, 1.0f);
        float depth = width;
        float height = box.maxY - box.minY;
        if (!finite(seat.getX(), seat.getY(), seat.getZ(), width, height) || width <= 0.0f || height <= 0.0f || height > 8.0f) {
            return null;
        }

        // Neighbours are counted from the block holding the actor origin, not from the rotated
        // seat point.
        int seatFloorX = (int) Math.floor(actor.origin.getX());
        int seatFloorY = (int) Math.floor(actor.origin.getY());
        int seatFloorZ = (int) Math.floor(actor.origin.getZ());
        if (Math.abs((double) seatFloorX) > 30_000_000 || Math.abs((double) seatFloorZ) > 30_000_000) {
            return null;
        }
        // Two blocks of margin below are needed because offset -1 also reads the block under it,
        // at seatFloorY - 2. The space above must fit the box height plus the +1 offset.
        if (seatFloorY < player.compensatedWorld.getMinY() + 2 || seatFloorY + height + 2.0f >= player.compensatedWorld.getHeightY()) {
            return null;
        }
        float candidateCenterX = seatFloorX + 0.5f;
        float candidateCenterZ = seatFloorZ + 0.5f;

        try (CompensatedWorldImpl.KnownBlockReads reads = player.compensatedWorld.trackBlockReads()) {
            // Counts every candidate visited, skipped ones included, so the number equals the
            // position in loop order; offset +1 with direction {1,1} gives 8 + 4 = 12.
            int candidate = 0;
            for (int yOffset : VERTICAL_OFFSETS) {
                for (int[] direction : DIRECTIONS) {
                    candidate++;
                    int floorX = seatFloorX + direction[0];
                    int floorY = seatFloorY + yOffset;
                    int floorZ = seatFloorZ + direction[1];

                    Float floor = floorHeight(player, floorX, floorY, floorZ);
                    // A null from a helper means a block could not be judged, so the whole
                    // selection stops instead of trying further spots.
                    if (floor == null) {
                        return null;
                    }
                    // NaN marks a spot with no standing surface, so only this candidate is
                    // skipped.
                    if (Float.isNaN(floor)) {
                        continue;
                    }

                    float x = candidateCenterX + direction[0];
                    float z = candidateCenterZ + direction[1];
                    // The box bottom sits on the support, for example floorY plus 0.5 on a shape
                    // ending halfway up the block, or floorY plus 0 when the block below is solid.
                    float y = floorY + floor;
                    Box exit = new Box(
                            x - width / 2.0f,
                            y,
                            z - depth / 2.0f,
                            x + width / 2.0f,
                            y + height,
                            z + depth / 2.0f
                    );
                    Boolean clear = clear(player, exit);
                    if (clear == null) {
                        return null;
                    }
                    if (clear) {
                        // A clear spot is accepted only if every read made during the search was
                        // known to the tracker.
                        if (!reads.known()) {
                            return null;
                        }
                        return new Result(new Vec3(
                                seat.getX() + direction[0],
                                seat.getY() + (seatFloorY - box.minY) + floor + yOffset + 0.001f,
                                seat.getZ() + direction[1]
                        ), candidate);
                    }
                }
            }
            // Falling back is allowed only when all reads were known, so a block that has not been
            // seen cannot force the fallback.
            if (!reads.known()) {
                return null;
            }
        }

        float centreX = box.minX + (box.maxX - box.minX) * 0.5f;
        float centreY = box.minY + (box.maxY - box.minY) * 0.5f;
        float centreZ = box.minZ + (box.maxZ - box.minZ) * 0.5f;
        // The y offset is added back because the caller subtracts it, leaving the box bottom at
        // the old box centre height plus 0.001.
        return new Result(new Vec3(centreX, player.getYOffset() + centreY + 0.001f, centreZ), 0);
    }

    /**
     * Returns the standing height above y, NaN when nothing supports a player here, or null when
     * the block is unknown. A single solid shape lower than a full block, for example one ending
     * at y + 0.5, gives 0.5. A full-height shape either fills the spot or, if passable, sends the
     * search to the block below. Support below gives its top relative to y: a full block gives 0,
     * and a shape ending under y gives a negative value and so NaN.
     */
    private static Float floorHeight(BoarPlayer player, int x, int y, int z) {
        BoarBlockState exact = knownState(player, x, y, z);
        if (exact == null) return null;
        List<Box> shapes = coarseShapes(exact, player, x, y, z);
        // More than one collision box is treated as unknown rather than guessed.
        if (shapes.size() > 1) return null;
        if (!shapes.isEmpty() && volume(shapes.getFirst())) {
            float height = shapes.getFirst().maxY - y;
            if (height < 1.0f) {
                return height;
            }
            Boolean passable = passable(exact, player);
            if (passable == null) return null;
            if (!passable) return Float.NaN;
        }

        BoarBlockState below = knownState(player, x, y - 1, z);
        if (below == null) return null;
        List<Box> shapesBelow = coarseShapes(below, player, x, y - 1, z);
        if (shapesBelow.size() > 1) return null;
        if (!shapesBelow.isEmpty() && volume(shapesBelow.getFirst())) {
            float supportHeight = shapesBelow.getFirst().maxY - y;
            if (supportHeight < 0.0f) return Float.NaN;
            Boolean lowerPassable = passable(below, player);
            if (lowerPassable == null) return null;
            // A passable block below cannot be stood on.
            return lowerPassable ? Float.NaN : supportHeight;
        }
        return Float.NaN;
    }

    /**
     * Checks every block cell the box reaches, taking the floor of each max, so a box ending
     * exactly on a block boundary also checks the next cell. Returns false for a solid overlap,
     * null when a cell cannot be judged, and true otherwise.
     */
    private static Boolean clear(BoarPlayer player, Box exit) {
        for (int x = (int) Math.floor(exit.minX); x <= (int) Math.floor(exit.maxX); x++) {
            for (int y = (int) Math.floor(exit.minY); y <= (int) Math.floor(exit.maxY); y++) {
                for (int z = (int) Math.floor(exit.minZ); z <= (int) Math.floor(exit.maxZ); z++) {
                    BoarBlockState state = knownState(player, x, y, z);
                    if (state == null) return null;
                    List<Box> shapes = coarseShapes(state, player, x, y, z);
                    if (shapes.size() > 1) {
                        Box combined = shapes.getFirst();
                        for (int index = 1; index < shapes.size(); index++) {
                            combined = combined.union(shapes.get(index));
                        }
                        // Multi-part shapes are judged only by their combined bounds, so an
                        // overlap there counts as unknown rather than blocked.
                        if (combined.intersects(exit)) return null;
                    } else for (Box shape : shapes) {
                        if (!shape.intersects(exit)) continue;
                        // A passable block that overlaps the box does not block it.
                        Boolean passable = passable(state, player);
                        if (passable == null) return null;
                        if (!passable) return false;
                    }
                }
            }
        }
        return true;
    }

    private static List<Box> coarseShapes(BoarBlockState state, BoarPlayer player, int x, int y, int z) {
        // Stairs are approximated as full cubes.
        if ((state.definition(player) instanceof SimpleBlockDefinition block)
                && block.getIdentifier().startsWith("minecraft:")
                && state.block() != null
                && BlockMappings.get().getStairsBlocks().contains(state.block())) {
            return List.of(new Box(x, y, z, x + 1.0f, y + 1.0f, z + 1.0f));
        }
        return state.findCollision(player, Vector3i.from(x, y, z), Box.EMPTY, false);
    }

    private static BoarBlockState knownState(BoarPlayer player, int x, int y, int z) {
        OptionalInt raw = player.compensatedWorld.getKnownMappedRawBlockAt(x, y, z, 0);
        OptionalInt water = player.compensatedWorld.getKnownRawBlockAt(x, y, z, 1);
        // Both layers must be known and layer 1 must hold an air id, so blocks with anything on
        // the second layer are rejected.
        if (raw.isEmpty() || water.isEmpty() || !player.mappingInfo.airIds().contains(water.getAsInt())) {
            return null;
        }
        // Records the layer-1 read with the world's read tracking, which select checks through
        // reads.known().
        player.compensatedWorld.observeBlockRead(x, y, z, 1);
        BoarBlockState state = player.compensatedWorld.getBlockState(x, y, z, 0);
        // Waterlogged states are treated as unknown.
        return state.isWaterlogged() ? null : state;
    }

    /**
     * Returns true for climbable blocks, open blocks, scaffolding and powder snow, and false for
     * other known blocks. Returns null when the namespace, mapping or state data cannot be read.
     */
    private static Boolean passable(BoarBlockState state, BoarPlayer player) {
        if (!(state.definition(player) instanceof SimpleBlockDefinition definition)) return null;
        String identifier = definition.getIdentifier();
        if (!identifier.startsWith("minecraft:") && !identifier.startsWith("cubecraft:")) return null;
        Block block = state.block();
        if (block == null) return null;
        if (BlockMappings.get().getClimbableBlocks().contains(block)) return true;
        if (definition.getState() == null || !(definition.getState().get("states") instanceof NbtMap states)) return null;
        Object open = states.get("open_bit");
        if (open != null) {
            // open_bit must be a byte of 0 or 1; any other form makes the block unknown.
            if (!(open instanceof Byte value) || value < 0 || value > 1) return null;
            if (value == 1) return true;
        }
        return identifier.equals("minecraft:scaffolding") || identifier.equals("minecraft:powder_snow");
    }

    private static boolean volume(Box box) {
        // The comparisons are strict, so a flat or empty box does not count as a solid shape.
        return box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ;
    }

    private static boolean finite(float... values) {
        for (float value : values) if (!Float.isFinite(value)) return false;
        return true;
    }
}
