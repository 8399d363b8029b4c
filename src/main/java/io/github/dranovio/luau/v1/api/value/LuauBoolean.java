package io.github.dranovio.luau.v1.api.value;

/**
 * Luau boolean.
 *
 * @param value boolean value
 */
public record LuauBoolean(boolean value) implements LuauValue {}
