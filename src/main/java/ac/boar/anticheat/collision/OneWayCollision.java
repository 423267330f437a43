/*
 * Collects one-way collision boxes for an actor into its DepenetrationState. collectInsideActor
 * walks every block cell the actor box overlaps and passes each block state to collectInsideBlock.
 * collectInsideBlock keeps only door, trapdoor and fence gate blocks and adds their collision
 * shapes that have volume. Nothing is collected unless the compensated world reports chunks for
 * the whole x/z range.
 */
package ac.boar.anticheat.collision;

import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.mappings.block.Block;
import ac.boar.mappings.block.BlockMappings;

import org.cloudburstmc.math.vector.Vector3i;

/// registration of one-way collisions from materialized inside-block shapes.
public final class OneWayCollision {
    /**
     * Private constructor, since the class has only static methods.
     */
    private OneWayCollision() {
    }

    /// only doors, trapdoors and fence gates contribute their non-empty collision shapes
    private static void collectInsideBlock(final BoarPlayer player,
                                           final DepenetrationState depenetration,
                                           final Box actorBox,
                                           final BoarBlockState state,
                                           final Vector3i position) {
        final Block block = state.block();
        final BlockMappings mappings = BlockMappings.get();
        if (!mappings.getDoorBlocks().contains(block)
            && !mappings.getTrapDoorBlocks().contains(block)
            && !mappings.getFenceGateBlocks().contains(block)) {
            return;
        }
        // Each shape found for the block at this position is checked on its own.
        for (final Box shape : state.findCollision(player, position, actorBox, false)) {
            // Requires positive extent on all three axes, so a zero-thickness shape such as one
            // with maxY == minY is skipped.
            if (shape.maxX > shape.minX && shape.maxY > shape.minY && shape.maxZ > shape.minZ) {
                depenetration.addOneWayBox(shape);
            }
        }
    }

    /// iterate blocks overlapping the given actor box and collect their one-way boxes with 'collectInsideBlock'
    public static void collectInsideActor(final BoarPlayer player,
                                          final DepenetrationState depenetration,
                                          final Box actorBox) {
        // Shrinks the box by 0.001 on each side before converting to block coordinates, so a face
        // lying exactly on a block boundary does not pull in the neighbouring cell; e.g. maxX 2.0
        // becomes 1.999, which falls in cell 1.
        final Vector3i min = Vector3i.from(
            actorBox.minX + 1.0E-3f,
            actorBox.minY + 1.0E-3f,
            actorBox.minZ + 1.0E-3f);
        final Vector3i max = Vector3i.from(
            actorBox.maxX - 1.0E-3f,
            actorBox.maxY - 1.0E-3f,
            actorBox.maxZ - 1.0E-3f);
        // Returns early unless hasChunksAt reports chunks for the x/z range, so no block lookups
        // run outside it.
        if (!player.compensatedWorld.hasChunksAt(min.getX(), min.getZ(), max.getX(), max.getZ())) {
            return;
        }
        // Inclusive loops over every cell from min to max; e.g. a box spanning x 0.5 to 2.0 covers
        // cells 0 and 1.
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int y = min.getY(); y <= max.getY(); y++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    // The block state of each cell is looked up and then filtered by block type in
                    // collectInsideBlock.
                    collectInsideBlock(
                        player,
                        depenetration,
                        actorBox,
                        player.compensatedWorld.getBlockState(x, y, z, 0),
                        Vector3i.from(x, y, z));
                }
            }
        }
    }
}
