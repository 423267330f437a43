package ac.boar.mappings.block;

// Placeholder until the world issue lands.
public final class Property<T> {
}
