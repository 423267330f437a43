package ac.boar.mappings.block;

/**
 * The blocks the program names. Every other block of the palette is only reached through its
 * states.
 */
public final class Blocks {
    public static final Block AIR = Block.of("minecraft:air");
    public static final Block WATER = Block.of("minecraft:water");
    public static final Block LAVA = Block.of("minecraft:lava");
    public static final Block LILY_PAD = Block.of("minecraft:waterlily");
    public static final Block BUBBLE_COLUMN = Block.of("minecraft:bubble_column");
    public static final Block COBWEB = Block.of("minecraft:web");
    public static final Block POWDER_SNOW = Block.of("minecraft:powder_snow");
    public static final Block HONEY_BLOCK = Block.of("minecraft:honey_block");
    // The snow layer, not the full snow block.
    public static final Block SNOW = Block.of("minecraft:snow_layer");
    public static final Block SOUL_SAND = Block.of("minecraft:soul_sand");
    public static final Block SWEET_BERRY_BUSH = Block.of("minecraft:sweet_berry_bush");

    private Blocks() {
    }
}
