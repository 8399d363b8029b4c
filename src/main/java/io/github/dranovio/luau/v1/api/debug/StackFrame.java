package io.github.dranovio.luau.v1.api.debug;

import java.util.Objects;

/** A Luau stack frame observed at a pause. */
public record StackFrame(SourceLocation location, String functionName) {
    /**
     * An empty function name is allowed; only null is rejected.
     */
    public StackFrame {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(functionName, "functionName");
    }
}
