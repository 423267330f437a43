package ac.boar.anticheat.prediction.ticker.base;

import ac.boar.anticheat.data.block.BoarBlockState;
import ac.boar.anticheat.player.BoarPlayer;
import ac.boar.anticheat.util.math.Box;
import ac.boar.anticheat.util.math.Vec3;
import ac.boar.mappings.block.Block;
import ac.boar.mappings.block.Blocks;
import ac.boar.mappings.block.Properties;

import lombok.RequiredArgsConstructor;

import org.cloudburstmc.math.GenericMath;

/**
 * Fluid queries for an entity box: whether it touches water or any fluid, and the push of a water
 * current. All block reads go through the compensated world.
 */
@RequiredArgsConstructor
public class EntityTicker {
    // Length of the push of a water current per tick.
    private static final float WATER_PUSH = 0.014F;
    // The surface of a source, 8/9 of the block.
    private static final float SOURCE_HEIGHT = 8.0F / 9.0F;
    private static final int[][] HORIZONTAL = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

    private final BoarPlayer player;

    /**
     * The sum of the water flows of the cells the box reaches below their surface, normalised to
     * 0.014 as for any non-player entity. A cell whose surface is less than 0.4 above the box
     * bottom weighs in by that depth. Still water gives zero.
     */
    public Vec3 fluidPushFor(Box box) {
        Box inner = box.contract(0.001F);
        float depth = 0.0F;
        float pushX = 0.0F, pushZ = 0.0F;
        for (int x = GenericMath.floor(inner.minX); x <= GenericMath.floor(inner.maxX); x++) {
            for (int y = GenericMath.floor(inner.minY); y <= GenericMath.floor(inner.maxY); y++) {
                for (int z = GenericMath.floor(inner.minZ); z <= GenericMath.floor(inner.maxZ); z++) {
                    BoarBlockState water = this.fluidAt(x, y, z, Blocks.WATER);
                    if (water == null) {
                        continue;
                    }
                    float surface = y + this.surfaceHeight(water, x, y, z);
                    if (surface < inner.minY) {
                        continue;
                    }
                    depth = Math.max(surface - inner.minY, depth);
                    float[] flow = this.flow(water, x, y, z);
                    float weight = depth < 0.4F ? depth : 1.0F;
                    pushX += flow[0] * weight;
                    pushZ += flow[1] * weight;
                }
            }
        }
        float length = (float) Math.sqrt(pushX * pushX + pushZ * pushZ);
        if (length == 0.0F) {
            return Vec3.ZERO.clone();
        }
        return new Vec3(pushX / length * WATER_PUSH, 0.0F, pushZ / length * WATER_PUSH);
    }

    /**
     * Whether the box reaches below the surface of any water cell it overlaps.
     */
    public boolean touchesWater(Box box) {
        Box inner = box.contract(0.001F);
        for (int x = GenericMath.floor(inner.minX); x <= GenericMath.floor(inner.maxX); x++) {
            for (int y = GenericMath.floor(inner.minY); y <= GenericMath.floor(inner.maxY); y++) {
                for (int z = GenericMath.floor(inner.minZ); z <= GenericMath.floor(inner.maxZ); z++) {
                    BoarBlockState water = this.fluidAt(x, y, z, Blocks.WATER);
                    if (water != null && y + this.surfaceHeight(water, x, y, z) >= inner.minY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether any cell the box overlaps holds water or lava, at any height.
     */
    public boolean touchesFluid(Box box) {
        for (int x = GenericMath.floor(box.minX); x <= GenericMath.floor(box.maxX); x++) {
            for (int y = GenericMath.floor(box.minY); y <= GenericMath.floor(box.maxY); y++) {
                for (int z = GenericMath.floor(box.minZ); z <= GenericMath.floor(box.maxZ); z++) {
                    if (this.fluidAt(x, y, z, Blocks.WATER) != null || this.fluidAt(x, y, z, Blocks.LAVA) != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The fluid's state in the cell: layer 1 first, as waterlogging keeps water there, then layer
     * 0, where a waterlogged block such as a bubble column counts as water. null when the cell has
     * none.
     */
    private BoarBlockState fluidAt(int x, int y, int z, Block fluid) {
        BoarBlockState extra = this.player.compensatedWorld.getBlockState(x, y, z, 1);
        if (extra.is(fluid)) {
            return extra;
        }
        BoarBlockState state = this.player.compensatedWorld.getBlockState(x, y, z, 0);
        return state.is(fluid) || fluid == Blocks.WATER && state.isWaterlogged() ? state : null;
    }

    /**
     * The fluid height of a state: level 0 (a source, or a block holding water) is 8/9 and each
     * level below it 1/9 less. Example: level 3 gives 5/9.
     */
    private static float height(BoarBlockState fluid) {
        int level = fluid.has(Properties.LEVEL) ? fluid.get(Properties.LEVEL) : 0;
        return level >= 8 ? SOURCE_HEIGHT : (8 - level) / 9.0F;
    }

    /**
     * The surface within the cell: the whole block when the same fluid lies above it.
     */
    private float surfaceHeight(BoarBlockState fluid, int x, int y, int z) {
        return this.fluidAt(x, y + 1, z, fluid.block()) != null ? 1.0F : height(fluid);
    }

    /**
     * The direction the water runs in: towards neighbours with a lower level, and into an open
     * neighbour with water below it. Returns the unit (x, z), or zeros for still water.
     */
    private float[] flow(BoarBlockState water, int x, int y, int z) {
        float own = height(water);
        float flowX = 0.0F, flowZ = 0.0F;
        for (int[] direction : HORIZONTAL) {
            int nx = x + direction[0], nz = z + direction[1];
            BoarBlockState neighbour = this.fluidAt(nx, y, nz, Blocks.WATER);
            float difference = 0.0F;
            if (neighbour != null) {
                difference = own - height(neighbour);
            } else if (this.player.compensatedWorld.getBlockState(nx, y, nz, 0).getCollisionBoxes().isEmpty()
                    && this.player.compensatedWorld.getBlockState(nx, y, nz, 1).isAir()) {
                BoarBlockState below = this.fluidAt(nx, y - 1, nz, Blocks.WATER);
                if (below != null) {
                    difference = own - (height(below) - SOURCE_HEIGHT);
                }
            }
            flowX += direction[0] * difference;
            flowZ += direction[1] * difference;
        }
        float length = (float) Math.sqrt(flowX * flowX + flowZ * flowZ);
        return length == 0.0F ? new float[]{0.0F, 0.0F} : new float[]{flowX / length, flowZ / length};
    }
}
