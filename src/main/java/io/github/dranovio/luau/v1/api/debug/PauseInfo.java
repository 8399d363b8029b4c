package io.github.dranovio.luau.v1.api.debug;

import java.util.List;
import java.util.Objects;

/** Details about a pause in execution. */
public record PauseInfo(Reason reason, SourceLocation location, List<StackFrame> stackFrames) {
    public PauseInfo {
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(location, "location");
        // Frames are copied into an immutable list and null elements throw. An empty list is
        // allowed, but location is always required.
        stackFrames = List.copyOf(Objects.requireNonNull(stackFrames, "stackFrames"));
    }

    /** Reason why execution paused. */
    public enum Reason {
        /** A source breakpoint was reached. */
        BREAKPOINT,
        /** A pause was requested. */
        REQUESTED,
        /** Step execution paused. */
        STEP
    }
}
