package io.github.dranovio.luau.v1.api.value;

/**
 * Luau nonvector number.
 *
 * @param value numeric value
 */
public record LuauNumber(double value) implements LuauValue {}
