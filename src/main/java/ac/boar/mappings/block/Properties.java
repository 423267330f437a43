package ac.boar.mappings.block;

// Placeholder until the world issue lands.
public final class Properties {
    public static final Property<Boolean> DRAG = new Property<>();
    public static final Property<Integer> LEVEL = new Property<>();
}
