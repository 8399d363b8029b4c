package io.github.dranovio.luau.v1.api.value;

import io.github.dranovio.luau.internal.validation.ModuleNames;

/**
 * Well-formedness check for the strings and keys of Luau values.
 */
final class LuauUtf8 {
    private LuauUtf8() {
    }

    static String requireWellFormed(String value, String description) {
        return ModuleNames.requireWellFormedUnicode(value, description);
    }
}
