/*
 * Checks the module-name and Unicode guards. Names of up to 256 UTF-8 bytes pass. Null, blank,
 * NUL-bearing and unpaired-surrogate input is refused with the exception type that each guard
 * throws.
 */
package io.github.dranovio.luau.internal.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.dranovio.luau.v1.api.value.LuauString;
import org.junit.jupiter.api.Test;

class ModuleNamesTest {
    @Test
    void acceptsNamesUpTo256Utf8Bytes() {
        assertEquals("game.util", ModuleNames.requireValid("game.util"));
        // Each é is two UTF-8 bytes, so 128 of them make exactly 256; one more x makes 257, which
        // is rejected.
        assertEquals("é".repeat(128), ModuleNames.requireValid("é".repeat(128)));
        assertThrows(IllegalArgumentException.class, () -> ModuleNames.requireValid("é".repeat(128) + "x"));
    }

    @Test
    void rejectsNullBlankNulAndUnpairedSurrogates() {
        assertThrows(NullPointerException.class, () -> ModuleNames.requireValid(null));
        assertThrows(IllegalArgumentException.class, () -> ModuleNames.requireValid(" \t"));
        assertThrows(IllegalArgumentException.class, () -> ModuleNames.requireValid("a\0b"));
        assertThrows(IllegalArgumentException.class, () -> ModuleNames.requireValid("a\uD800"));
    }

    @Test
    void wellFormedUnicodeAcceptsPairsAndNamesTheDescription() {
        assertEquals("\uD83D\uDE00", ModuleNames.requireWellFormedUnicode("\uD83D\uDE00", "value"));
        var lowFirst = assertThrows(IllegalArgumentException.class,
                () -> ModuleNames.requireWellFormedUnicode("\uDE00\uD83D", "source for module m"));
        assertEquals(true, lowFirst.getMessage().startsWith("source for module m"));
        assertThrows(NullPointerException.class, () -> ModuleNames.requireWellFormedUnicode(null, "value"));
        // LuauString is expected to apply the same check to its text.
        assertThrows(IllegalArgumentException.class, () -> new LuauString("x\uDC00"));
    }
}
