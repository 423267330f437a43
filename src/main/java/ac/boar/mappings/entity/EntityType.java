package ac.boar.mappings.entity;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An entity kind the program tracks, one per entry of entities.json. Entities of any other
 * identifier are not tracked.
 */
public record EntityType(EntityDefinition definition) {
    private static final Map<String, EntityType> TYPES = load("/entities.json");

    /**
     * The tracked kind of this identifier, or null when it is not tracked.
     */
    public static EntityType of(String identifier) {
        return identifier == null ? null : TYPES.get(identifier);
    }

    private static Map<String, EntityType> load(String resource) {
        try (InputStream in = EntityType.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("missing " + resource);
            }
            Map<String, EntityType> types = new HashMap<>();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (EntityDefinition definition : new Gson().fromJson(reader, EntityDefinition[].class)) {
                    types.put(definition.identifier(), new EntityType(definition));
                }
            }
            return Map.copyOf(types);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
