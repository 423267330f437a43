package ac.boar.mappings.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of block, shared by all of its states and named by its Bedrock identifier. Blocks are
 * interned, so one name is always the same object and == compares them.
 */
public final class Block {
    private static final Map<String, Block> BY_NAME = new ConcurrentHashMap<>();

    private final String name;

    private Block(String name) {
        this.name = name;
    }

    public static Block of(String name) {
        return BY_NAME.computeIfAbsent(name, Block::new);
    }

    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
