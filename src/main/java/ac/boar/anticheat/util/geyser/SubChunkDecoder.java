package ac.boar.anticheat.util.geyser;

import java.nio.ByteBuffer;

/**
 * Reads the Bedrock network sub-chunk format: a version byte (8, or 9 followed by the section's
 * y index), a storage count, then per storage a header byte (bits per block << 1, low bit set for
 * runtime ids), the bit-packed little-endian int words, the palette size and the palette, both as
 * zigzag varints. A storage of 0 bits per block has no words and no size, only its one id.
 * Storage 0 becomes layer 0 and storage 1 layer 1; a missing layer is air.
 */
public final class SubChunkDecoder {
    // What a version 8 sub-chunk reports as its y index: it carries none.
    public static final int NO_Y_INDEX = Integer.MIN_VALUE;
    private static final int BLOCKS = 4096;

    private SubChunkDecoder() {
    }

    public record SubChunk(int yIndex, BoarChunkSection section) {
    }

    /**
     * Reads one sub-chunk from the buffer's position, which must be little-endian. Throws for a
     * version or storage it cannot read and for truncated data, so nothing after it is readable.
     */
    public static SubChunk read(ByteBuffer buffer, int airId) {
        int version = buffer.get();
        if (version != 8 && version != 9) {
            throw new IllegalArgumentException("unsupported sub-chunk version " + version);
        }
        int storages = buffer.get() & 0xFF;
        int yIndex = version == 9 ? buffer.get() : NO_Y_INDEX;
        BoarChunkSection section = new BoarChunkSection(airId);
        for (int storage = 0; storage < storages; storage++) {
            readStorage(buffer, section, storage);
        }
        return new SubChunk(yIndex, section);
    }

    private static void readStorage(ByteBuffer buffer, BoarChunkSection section, int layer) {
        int header = buffer.get() & 0xFF;
        if ((header & 1) == 0) {
            throw new IllegalArgumentException("sub-chunk storage with a persistent palette");
        }
        int bits = header >> 1;
        if (bits > 16 || bits == 7 || bits > 8 && bits < 16) {
            throw new IllegalArgumentException("unsupported bits per block " + bits);
        }
        // Example: 4 bits fit 8 blocks per word, so 512 words; 3 bits fit 10, so 410 words.
        int perWord = bits == 0 ? 0 : 32 / bits;
        int[] words = new int[perWord == 0 ? 0 : (BLOCKS + perWord - 1) / perWord];
        for (int i = 0; i < words.length; i++) {
            words[i] = buffer.getInt();
        }
        int size = bits == 0 ? 1 : readZigZagVarInt(buffer);
        if (size < 1 || size > BLOCKS) {
            throw new IllegalArgumentException("bad palette size " + size);
        }
        int[] palette = new int[size];
        for (int i = 0; i < size; i++) {
            palette[i] = readZigZagVarInt(buffer);
        }
        char[] indices = null;
        if (words.length > 0) {
            indices = new char[BLOCKS];
            int mask = (1 << bits) - 1;
            for (int i = 0; i < BLOCKS; i++) {
                int index = words[i / perWord] >>> (i % perWord * bits) & mask;
                if (index >= size) {
                    throw new IllegalArgumentException("palette index " + index + " of " + size);
                }
                indices[i] = (char) index;
            }
        }
        // Storages past the second have no layer here and are skipped.
        if (layer < BoarChunkSection.LAYERS) {
            section.setLayer(layer, palette, indices);
        }
    }

    private static int readZigZagVarInt(ByteBuffer buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = buffer.get() & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value >>> 1 ^ -(value & 1);
            }
        }
        throw new IllegalArgumentException("varint too long");
    }
}
