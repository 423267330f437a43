package ac.boar.anticheat.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines the prediction logged during the current input, printed when the tick is flagged.
 */
public final class MovementTrace {
    private final List<String> lines = new ArrayList<>();

    public void log(String line) {
        this.lines.add(line);
    }

    public void clear() {
        this.lines.clear();
    }

    public List<String> lines() {
        return List.copyOf(this.lines);
    }
}
