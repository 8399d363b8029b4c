/*
 * Holds per-run limits on wall time, interrupt checks, host calls and host output bytes, all
 * checked on construction. The two-argument constructor takes its host limits from DEFAULT.
 */
package io.github.dranovio.luau.v1.api.runtime;

import java.time.Duration;
import java.util.Objects;

/** Execution limits for running code in a VM. */
public record ExecutionBudget(Duration maxRuntime, long maxInterruptChecks, long maxHostCalls, long maxHostOutputBytes) {
    /**
     * Must be declared before DEFAULT, because building DEFAULT runs the compareTo check below and
     * would meet a null here. One hour fits a long in nanoseconds, so maxRuntimeNanos cannot
     * overflow.
     */
    private static final Duration MAX_RUNTIME = Duration.ofHours(1);
    public static final ExecutionBudget DEFAULT = new ExecutionBudget(
            Duration.ofMillis(250), 1_000_000, 10_000, 1_048_576);

    /**
     * For example, (Duration.ofSeconds(1), 500) keeps 10,000 host calls and 1,048,576 output
     * bytes.
     */
    public ExecutionBudget(Duration maxRuntime, long maxInterruptChecks) {
        this(maxRuntime, maxInterruptChecks, DEFAULT.maxHostCalls, DEFAULT.maxHostOutputBytes);
    }

    public ExecutionBudget {
        Objects.requireNonNull(maxRuntime, "maxRuntime");
        if (maxRuntime.isZero() || maxRuntime.isNegative()) {
            throw new IllegalArgumentException("Maximum runtime must be positive");
        }
        if (maxRuntime.compareTo(MAX_RUNTIME) > 0) {
            throw new IllegalArgumentException("Maximum runtime must not exceed " + MAX_RUNTIME);
        }
        if (maxInterruptChecks <= 0) {
            throw new IllegalArgumentException("Maximum interrupt checks must be positive");
        }
        // Zero is allowed for host limits, unlike runtime and interrupt checks.
        if (maxHostCalls < 0) {
            throw new IllegalArgumentException("Maximum host calls must not be negative");
        }
        if (maxHostOutputBytes < 0) {
            throw new IllegalArgumentException("Maximum host output bytes must not be negative");
        }
    }

    /** Returns the runtime limit in nanoseconds. */
    public long maxRuntimeNanos() {
        return maxRuntime.toNanos();
    }
}
