/*
 * A snapshot of the resources one run used; the constructor refuses negative values and a peak
 * below current memory.
 */
package io.github.dranovio.luau.v1.api.runtime;

import java.time.Duration;
import java.util.Objects;

/** Resources observed for an execution. */
public record ExecutionMetrics(
        Duration runtime,
        long interruptChecks,
        long currentMemoryBytes,
        long peakMemoryBytes,
        long hostCalls,
        long hostOutputBytes
) {
    public ExecutionMetrics {
        Objects.requireNonNull(runtime, "runtime");
        // A zero runtime passes. Current 4096 bytes with a peak of 2048 bytes fails.
        if (runtime.isNegative() || interruptChecks < 0 || currentMemoryBytes < 0 ||
                peakMemoryBytes < currentMemoryBytes || hostCalls < 0 || hostOutputBytes < 0) {
            throw new IllegalArgumentException("Execution metrics must be non-negative and consistent");
        }
    }
}
