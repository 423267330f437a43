/*
 * Labels where a prediction tick's candidate start velocity came from.
 */
package ac.boar.anticheat.prediction.engine.data;

public enum VectorType {
    /**
     * Velocity carried over from the previous tick.
     */
    NORMAL,
    /**
     * A server motion the client acknowledged, replacing its velocity.
     */
    VELOCITY
}
