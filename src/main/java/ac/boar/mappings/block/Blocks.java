package ac.boar.mappings.block;

// Placeholder until the world issue lands.
public final class Blocks {
    public static final Block LILY_PAD = new Block(), BUBBLE_COLUMN = new Block(), COBWEB = new Block(),
            POWDER_SNOW = new Block(), HONEY_BLOCK = new Block(), WATER = new Block(), SNOW = new Block(),
            LAVA = new Block(), SOUL_SAND = new Block(), SWEET_BERRY_BUSH = new Block();
}
