package io.github.dranovio.luau.v1.api.value;

/**
 * Luau string.
 *
 * <p>The string value is a Java UTF-16 string. Raw byte form is not stored by this type.
 *
 * @param value string value
 */
public record LuauString(String value) implements LuauValue {
    /**
     * Creates a Luau string value.
     *
     * @param value string value
     */
    public LuauString {
        // Assigns the checked result, since string values must be well-formed.
        value = LuauUtf8.requireWellFormed(value, "value");
    }
}
