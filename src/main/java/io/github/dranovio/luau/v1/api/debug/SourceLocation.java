/*
 * A validated one-based position in a named module, used by stack frames and pause details.
 */
package io.github.dranovio.luau.v1.api.debug;

import java.util.Objects;

/** A one-based source location. */
public record SourceLocation(String moduleName, int line) {
    public SourceLocation {
        Objects.requireNonNull(moduleName, "moduleName");
        if (moduleName.isBlank()) {
            throw new IllegalArgumentException("Source module name must not be blank");
        }
        // Zero is refused here, whereas a breakpoint's resolved line uses zero to mean unresolved.
        if (line <= 0) {
            throw new IllegalArgumentException("Source line must be positive");
        }
    }
}
