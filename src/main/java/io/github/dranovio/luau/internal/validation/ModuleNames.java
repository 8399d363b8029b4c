package io.github.dranovio.luau.internal.validation;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Checks module names and other text that crosses the native boundary as UTF-8.
 */
public final class ModuleNames {
    private static final int MAX_NAME_BYTES = 256;

    private ModuleNames() {
    }

    /**
     * Returns the name when it is well-formed, non-blank, free of NUL and at most 256 UTF-8 bytes.
     */
    public static String requireValid(String name) {
        Objects.requireNonNull(name, "module name");
        requireWellFormedUnicode(name, "module name");
        if (name.isBlank()
                || name.indexOf('\0') >= 0
                || name.getBytes(StandardCharsets.UTF_8).length > MAX_NAME_BYTES) {
            throw new IllegalArgumentException(
                    "Module name must be non-blank, at most " + MAX_NAME_BYTES
                            + " UTF-8 bytes, and contain no NUL");
        }
        return name;
    }

    /**
     * Returns the value when it holds no unpaired surrogate, so that it encodes to UTF-8 exactly.
     */
    public static String requireWellFormedUnicode(String value, String description) {
        Objects.requireNonNull(value, description);
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isHighSurrogate(current)
                    && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))) {
                index++;
            } else if (Character.isSurrogate(current)) {
                throw new IllegalArgumentException(
                        description + " contains an unpaired surrogate at index " + index);
            }
        }
        return value;
    }
}
