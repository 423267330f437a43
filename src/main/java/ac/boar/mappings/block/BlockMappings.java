package ac.boar.mappings.block;

import java.util.Set;
import java.util.function.IntFunction;

// Placeholder until the world issue lands.
public final class BlockMappings {
    private static final BlockMappings INSTANCE = new BlockMappings();

    public static BlockMappings get() {
        return INSTANCE;
    }

    public Set<Block> getDoorBlocks() { return Set.of(); }
    public Set<Block> getTrapDoorBlocks() { return Set.of(); }
    public Set<Block> getFenceGateBlocks() { return Set.of(); }
    public Set<Block> getStairsBlocks() { return Set.of(); }
    public Set<Block> getClimbableBlocks() { return Set.of(); }
    public int airId() { return 0; }
    public Set<Integer> airIds() { return Set.of(0); }
    public IntFunction<HorseJumpMaterial> horseJumpMaterial() { return id -> HorseJumpMaterial.UNKNOWN; }
}
