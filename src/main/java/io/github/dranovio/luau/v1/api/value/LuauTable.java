package io.github.dranovio.luau.v1.api.value;

import java.util.Map;
import java.util.Objects;

/**
 * Dictionary-like Luau table with string keys.
 *
 * <p>The recursive table values are defensively copied and immutable.
 *
 * @param values table values keyed by field name
 */
public record LuauTable(Map<String, LuauValue> values) implements LuauValue {
    /**
     * Creates a Luau table value.
     *
     * @param values table values keyed by field name
     */
    public LuauTable {
        values = Objects.requireNonNull(values, "values");
        // Every key is checked before copying, so a malformed key fails construction.
        values.keySet().forEach(key -> LuauUtf8.requireWellFormed(key, "table key"));
        // Map.copyOf rejects null keys and values; nil must be LuauNil.INSTANCE.
        values = Map.copyOf(values);
    }
}
