package ac.boar.anticheat.data.effect;

/**
 * A mob effect the movement code knows about; other ids map to UNKNOWN.
 */
public enum Effect {
    UNKNOWN,
    JUMP_BOOST;

    public static Effect fromId(int id) {
        return id == 8 ? JUMP_BOOST : UNKNOWN;
    }
}
