package ac.boar.mappings.block;

/**
 * A typed key of a block state's properties; type is the class of its values.
 */
public record Property<T>(String name, Class<T> type) {
}
