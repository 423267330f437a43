package ac.boar.anticheat.util;

public final class EntityMovementFlags {
    private EntityMovementFlags() {
    }

    /**
     * The angle as the client sees it after the wire's byte encoding: 256 steps per turn,
     * truncated toward zero.
     */
    public static float wireByteAngle(float angle) {
        return (byte) (angle / 360.0F * 256.0F) / 256.0F * 360.0F;
    }
}
