package ac.boar.anticheat.check;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CheckHolder {
    /**
     * A linked map keeps checks in the order they were added.
     */
    private final Map<Class<? extends Check>, Check> checks = new LinkedHashMap<>();

    /**
     * Adding a second check of the same class replaces the first and keeps the first one's place.
     */
    public void add(Check check) {
        this.checks.put(check.getClass(), check);
    }

    /**
     * Returns null when no check of exactly that class was added.
     */
    public Check get(Class<? extends Check> type) {
        return this.checks.get(type);
    }
}
