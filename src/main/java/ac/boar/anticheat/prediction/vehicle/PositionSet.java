/*
 * Holds a set of 3D positions as a center plus generator vectors: the set is every center + sum of
 * s_i * g_i with each s_i in [-1,1], so along an axis it spans the center plus or minus the sum of
 * absolute components. path and hull build sets that cover their inputs, while mixInPlace forms a
 * weighted sum. reduce keeps at most MAX_PIECES generators by folding the shortest into an axis
 * box, which can only grow the set. excess measures how far a point lies outside, and slack gives
 * a rounding allowance for that test.
 */
package ac.boar.anticheat.prediction.vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PositionSet {
    private static final int MAX_PIECES = 12;

    private float cx;
    private float cy;
    private float cz;
    private final List<float[]> pieces = new ArrayList<>();

    private PositionSet(final float x, final float y, final float z) {
        this.cx = x;
        this.cy = y;
        this.cz = z;
    }

    /**
     * Four ulps of the coarsest coordinate: at x = 1000 the ulp is 2^-14, giving about 2.44e-4.
     */
    public static float slack(final float x, final float y, final float z) {
        return 4.0F * Math.max(Math.ulp(x), Math.max(Math.ulp(y), Math.ulp(z)));
    }

    public static PositionSet point(final float x, final float y, final float z) {
        return new PositionSet(x, y, z);
    }

    /**
     * The center is the midpoint of the first and last points, and each segment adds a half-length
     * piece. Points (0,0,0), (2,0,0), (2,2,0) give center (1,1,0), pieces (1,0,0) and (0,1,0), and
     * box [0,2]x[0,2]. Needs at least one point; zero-length segments add nothing.
     */
    public static PositionSet path(final List<float[]> points) {
        float[] first = points.get(0);
        float[] last = points.get(points.size() - 1);
        PositionSet set = new PositionSet((first[0] + last[0]) * 0.5F, (first[1] + last[1]) * 0.5F, (first[2] + last[2]) * 0.5F);

        for (int i = 1; i < points.size(); i++) {
            float[] a = points.get(i - 1);
            float[] b = points.get(i);
            set.add((b[0] - a[0]) * 0.5F, (b[1] - a[1]) * 0.5F, (b[2] - a[2]) * 0.5F);
        }

        set.reduce();
        return set;
    }

    /**
     * Piece arrays are cloned because mixInPlace scales them in place.
     */
    public PositionSet copy() {
        PositionSet set = new PositionSet(this.cx, this.cy, this.cz);
        for (float[] piece : this.pieces) {
            set.pieces.add(piece.clone());
        }
        return set;
    }

    /**
     * Computes (1-w)*this + w*other: the centers blend, this set's pieces shrink by 1-w, and the
     * other set's pieces are appended scaled by w. other is left unchanged.
     */
    public void mixInPlace(final PositionSet other, final float w) {
        float keep = 1.0F - w;
        this.cx = this.cx * keep + other.cx * w;
        this.cy = this.cy * keep + other.cy * w;
        this.cz = this.cz * keep + other.cz * w;

        for (float[] piece : this.pieces) {
            piece[0] *= keep;
            piece[1] *= keep;
            piece[2] *= keep;
        }
        for (float[] piece : other.pieces) {
            this.add(piece[0] * w, piece[1] * w, piece[2] * w);
        }

        this.reduce();
    }

    /**
     * Returns the axis-aligned box around both bounding boxes as three pieces, losing any slanted
     * shape: two diagonal paths become a full box.
     */
    public PositionSet hull(final PositionSet other) {
        float minX = Math.min(this.minX(), other.minX());
        float maxX = Math.max(this.maxX(), other.maxX());
        float minY = Math.min(this.minY(), other.minY());
        float maxY = Math.max(this.maxY(), other.maxY());
        float minZ = Math.min(this.minZ(), other.minZ());
        float maxZ = Math.max(this.maxZ(), other.maxZ());
        PositionSet set = new PositionSet((minX + maxX) * 0.5F, (minY + maxY) * 0.5F, (minZ + maxZ) * 0.5F);

        set.add((maxX - minX) * 0.5F, 0.0F, 0.0F);
        set.add(0.0F, (maxY - minY) * 0.5F, 0.0F);
        set.add(0.0F, 0.0F, (maxZ - minZ) * 0.5F);
        return set;
    }

    public float centerX() {
        return this.cx;
    }

    public float centerY() {
        return this.cy;
    }

    public float centerZ() {
        return this.cz;
    }

    public float minX() {
        return this.cx - this.reach(0);
    }

    public float maxX() {
        return this.cx + this.reach(0);
    }

    public float minY() {
        return this.cy - this.reach(1);
    }

    public float maxY() {
        return this.cy + this.reach(1);
    }

    public float minZ() {
        return this.cz - this.reach(2);
    }

    public float maxZ() {
        return this.cz + this.reach(2);
    }

    /**
     * For a path set this equals the polyline length, since each piece is half a segment.
     */
    public float length() {
        float sum = 0.0F;
        for (float[] piece : this.pieces) {
            sum += (float) Math.sqrt(piece[0] * piece[0] + piece[1] * piece[1] + piece[2] * piece[2]);
        }
        return 2.0F * sum;
    }

    /**
     * Zonotope faces are normal to cross products of generator pairs. For each such normal, the
     * distance from the center minus the half-width (the sum of |n·g|) gives how far the point
     * lies beyond that face pair, and the maximum is positive only outside. The three slack pieces
     * widen the set and guarantee axis normals even for a point or a segment; near-parallel pairs
     * are skipped.
     */
    public float excess(final float px, final float py, final float pz, final float slack) {
        List<float[]> all = new ArrayList<>(this.pieces);
        all.add(new float[]{slack, 0.0F, 0.0F});
        all.add(new float[]{0.0F, slack, 0.0F});
        all.add(new float[]{0.0F, 0.0F, slack});

        double dx = px - this.cx;
        double dy = py - this.cy;
        double dz = pz - this.cz;
        double worst = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < all.size(); i++) {
            for (int j = i + 1; j < all.size(); j++) {
                float[] a = all.get(i);
                float[] b = all.get(j);
                double nx = (double) a[1] * b[2] - (double) a[2] * b[1];
                double ny = (double) a[2] * b[0] - (double) a[0] * b[2];
                double nz = (double) a[0] * b[1] - (double) a[1] * b[0];
                double norm = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (norm < 1.0E-12) {
                    continue;
                }
                nx /= norm;
                ny /= norm;
                nz /= norm;

                double size = 0.0;
                for (float[] piece : all) {
                    size += Math.abs(nx * piece[0] + ny * piece[1] + nz * piece[2]);
                }
                double distance = Math.abs(nx * dx + ny * dy + nz * dz);
                worst = Math.max(worst, distance - size);
            }
        }

        return (float) worst;
    }

    @Override
    public String toString() {
        return "center=(" + this.cx + "," + this.cy + "," + this.cz + ") pieces=" + this.pieces.size()
                + " length=" + this.length() + " y=[" + this.minY() + "," + this.maxY() + "]";
    }

    /**
     * Zero vectors are dropped, so the piece count only reflects real extent.
     */
    private void add(final float x, final float y, final float z) {
        if (x != 0.0F || y != 0.0F || z != 0.0F) {
            this.pieces.add(new float[]{x, y, z});
        }
    }

    /**
     * Sorts pieces by squared length and folds the smallest size-9 of them into three axis pieces
     * built from summed absolute components, leaving at most 12. The result covers the old set: 15
     * pieces fold 6 and keep 9.
     */
    private void reduce() {
        if (this.pieces.size() <= MAX_PIECES) {
            return;
        }

        this.pieces.sort(Comparator.comparingDouble(piece -> piece[0] * piece[0] + piece[1] * piece[1] + piece[2] * piece[2]));

        float bx = 0.0F;
        float by = 0.0F;
        float bz = 0.0F;
        int fold = this.pieces.size() - (MAX_PIECES - 3);
        for (int i = 0; i < fold; i++) {
            float[] piece = this.pieces.get(i);
            bx += Math.abs(piece[0]);
            by += Math.abs(piece[1]);
            bz += Math.abs(piece[2]);
        }

        this.pieces.subList(0, fold).clear();
        this.add(bx, 0.0F, 0.0F);
        this.add(0.0F, by, 0.0F);
        this.add(0.0F, 0.0F, bz);
    }

    /**
     * Half-width along the axis, as the sum of the absolute components of all pieces.
     */
    private float reach(final int axis) {
        float sum = 0.0F;
        for (float[] piece : this.pieces) {
            sum += Math.abs(piece[axis]);
        }
        return sum;
    }
}
