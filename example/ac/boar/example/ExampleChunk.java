package ac.boar.example;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cloudburstmc.protocol.bedrock.packet.LevelChunkPacket;

/**
 * The server's side of a chunk: an overworld chunk column built block by block and written in the
 * Bedrock network sub-chunk format. Its packet carries the sections from the bottom up to the
 * highest one holding a block other than air; those above are air to the client.
 */
public final class ExampleChunk {
    private final List<int[][]> sections = new ArrayList<>();

    public ExampleChunk set(int x, int y, int z, int layer, int id) {
        int section = (y + 64) >> 4;
        while (this.sections.size() <= section) {
            this.sections.add(new int[][]{new int[4096], new int[4096]});
        }
        this.sections.get(section)[layer][index(x & 15, y & 15, z & 15)] = id;
        return this;
    }

    public ExampleChunk set(int x, int y, int z, int id) {
        return this.set(x, y, z, 0, id);
    }

    /**
     * Fills y0..y1 over the whole column.
     */
    public ExampleChunk fill(int y0, int y1, int id) {
        for (int y = y0; y <= y1; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    this.set(x, y, z, id);
                }
            }
        }
        return this;
    }

    public LevelChunkPacket packet(int chunkX, int chunkZ) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < this.sections.size(); i++) {
            data.writeBytes(subChunk(9, i - 4, 8, this.sections.get(i)));
        }
        LevelChunkPacket packet = new LevelChunkPacket();
        packet.setChunkX(chunkX);
        packet.setChunkZ(chunkZ);
        packet.setSubChunksLength(this.sections.size());
        packet.setData(data.toByteArray());
        return packet;
    }

    /**
     * Sends the chunk and lets the client acknowledge it.
     */
    public void load(ExampleHost host, int chunkX, int chunkZ) {
        host.server(this.packet(chunkX, chunkZ));
        host.answerLatency();
    }

    public static int index(int x, int y, int z) {
        return x << 8 | z << 4 | y;
    }

    /**
     * One sub-chunk: version 9 writes yIndex, version 8 does not. Each layer is 4096 ids in xzy
     * order, stored with the given bits per block; a layer of one id is stored with 0 bits, as
     * that id alone.
     */
    public static byte[] subChunk(int version, int yIndex, int bits, int[]... layers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        out.write(layers.length);
        if (version == 9) {
            out.write(yIndex);
        }
        for (int[] layer : layers) {
            int[] palette = Arrays.stream(layer).distinct().toArray();
            if (palette.length == 1) {
                out.write(1);
                writeZigZag(out, palette[0]);
                continue;
            }
            out.write(bits << 1 | 1);
            if (bits > 0) {
                int perWord = 32 / bits;
                int[] words = new int[(4096 + perWord - 1) / perWord];
                for (int i = 0; i < 4096; i++) {
                    int entry = indexOf(palette, layer[i]);
                    words[i / perWord] |= entry << (i % perWord * bits);
                }
                for (int word : words) {
                    out.write(word);
                    out.write(word >>> 8);
                    out.write(word >>> 16);
                    out.write(word >>> 24);
                }
            }
            writeZigZag(out, palette.length);
            for (int id : palette) {
                writeZigZag(out, id);
            }
        }
        return out.toByteArray();
    }

    private static int indexOf(int[] palette, int id) {
        for (int i = 0; ; i++) {
            if (palette[i] == id) return i;
        }
    }

    private static void writeZigZag(ByteArrayOutputStream out, int value) {
        int v = value << 1 ^ value >> 31;
        while ((v & ~0x7F) != 0) {
            out.write(v & 0x7F | 0x80);
            v >>>= 7;
        }
        out.write(v);
    }
}
