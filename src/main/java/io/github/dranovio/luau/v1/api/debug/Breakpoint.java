package io.github.dranovio.luau.v1.api.debug;

import java.util.Objects;

/** A source breakpoint and the line Luau resolved for it. */
public record Breakpoint(String moduleName, int requestedLine, int resolvedLine) {
    /**
     * Lines are one-based. A resolvedLine of 0 marks a request Luau did not map to a line.
     */
    public Breakpoint {
        Objects.requireNonNull(moduleName, "moduleName");
        if (requestedLine <= 0) {
            throw new IllegalArgumentException("Requested breakpoint line must be positive");
        }
        if (resolvedLine < 0) {
            throw new IllegalArgumentException("Resolved breakpoint line must not be negative");
        }
    }

    /** Returns whether the breakpoint was resolved to a source line. */
    public boolean resolved() {
        // Zero is the only unresolved value, since negatives are rejected above.
        return resolvedLine > 0;
    }
}
