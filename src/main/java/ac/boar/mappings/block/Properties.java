package ac.boar.mappings.block;

import java.util.List;

/**
 * The block state properties the program reads, named as in the palette's "properties" objects.
 */
public final class Properties {
    // Bubble column: true pulls down, false pushes up.
    public static final Property<Boolean> DRAG = new Property<>("drag", Boolean.class);
    // Liquid level of water and lava: 0 is a source, 1-7 flow further from it.
    public static final Property<Integer> LEVEL = new Property<>("level", Integer.class);
    // The block holds water in its own cell, as a bubble column does.
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged", Boolean.class);

    public static final List<Property<?>> ALL = List.of(DRAG, LEVEL, WATERLOGGED);

    private Properties() {
    }
}
