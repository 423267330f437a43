package ac.boar.anticheat.prediction.engine.data;

import ac.boar.anticheat.util.math.Vec3;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One candidate start velocity of a prediction tick and where it came from.
 */
@Getter
@RequiredArgsConstructor
public final class Possibility {
    private final Vec3 velocity;
    private final VectorType type;
}
