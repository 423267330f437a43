package ac.boar.anticheat.util.geyser;

import java.util.Arrays;

/**
 * One 16x16x16 section of a chunk with two layers of block runtime ids: layer 0 holds the block,
 * layer 1 the extra block, usually water in a waterlogged cell. Each layer is a palette of ids and
 * one palette index per block, in the network's xzy order (index = x << 8 | z << 4 | y); a layer
 * with a single id keeps no indices.
 */
public final class BoarChunkSection {
    public static final int LAYERS = 2;

    private final int[][] palettes = new int[LAYERS][];
    private final char[][] indices = new char[LAYERS][];

    /**
     * A section filled with one id on both layers, as an all-air section is.
     */
    public BoarChunkSection(int fillId) {
        for (int layer = 0; layer < LAYERS; layer++) {
            this.palettes[layer] = new int[]{fillId};
        }
    }

    /**
     * Replaces a layer; indices may be null when the palette has a single id.
     */
    public void setLayer(int layer, int[] palette, char[] indices) {
        this.palettes[layer] = palette;
        this.indices[layer] = indices;
    }

    /**
     * x, y and z are within the section, 0 to 15.
     */
    public int get(int x, int y, int z, int layer) {
        char[] layerIndices = this.indices[layer];
        return this.palettes[layer][layerIndices == null ? 0 : layerIndices[index(x, y, z)]];
    }

    public void set(int x, int y, int z, int layer, int runtimeId) {
        int[] palette = this.palettes[layer];
        int entry = 0;
        while (entry < palette.length && palette[entry] != runtimeId) {
            entry++;
        }
        if (entry == palette.length) {
            this.palettes[layer] = palette = Arrays.copyOf(palette, palette.length + 1);
            palette[entry] = runtimeId;
        }
        if (this.indices[layer] == null) {
            // Every block so far used the single palette entry 0.
            this.indices[layer] = new char[4096];
        }
        this.indices[layer][index(x, y, z)] = (char) entry;
    }

    private static int index(int x, int y, int z) {
        return x << 8 | z << 4 | y;
    }
}
