package ac.boar.anticheat.util;

/**
 * The world's vertical range per dimension: minY is the lowest block, heightY the top (exclusive).
 */
public enum Dimension {
    OVERWORLD(-64, 320),
    NETHER(0, 128),
    THE_END(0, 256);

    public final int minY;
    public final int heightY;

    Dimension(int minY, int heightY) {
        this.minY = minY;
        this.heightY = heightY;
    }

    /**
     * The number of 16-block chunk sections from minY up to heightY.
     */
    public int sectionCount() {
        return (this.heightY - this.minY) >> 4;
    }

    public static Dimension fromId(int id) {
        return id == 1 ? NETHER : id == 2 ? THE_END : OVERWORLD;
    }
}
