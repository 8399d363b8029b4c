package io.github.dranovio.luau.v1.api.value;

/**
 * Luau nil.
 */
public enum LuauNil implements LuauValue {
    /**
     * Nil singleton.
     */
    INSTANCE
}
