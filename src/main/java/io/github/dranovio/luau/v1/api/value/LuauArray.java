package io.github.dranovio.luau.v1.api.value;

import java.util.List;
import java.util.Objects;

/**
 * Sequential collection of Luau values.
 *
 * <p>The recursive array elements are defensively copied and immutable.
 *
 * @param values sequential elements
 */
public record LuauArray(List<LuauValue> values) implements LuauValue {
    /**
     * Creates a Luau array value.
     *
     * @param values sequential elements
     */
    public LuauArray {
        // List.copyOf rejects null elements, so nil must be LuauNil.INSTANCE; later changes to the
        // caller's list never show here.
        values = List.copyOf(Objects.requireNonNull(values, "values"));
    }
}
