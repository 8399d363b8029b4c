/*
 * Models each way a run can end as one of five records, and every record carries ExecutionMetrics
 * so resource use can be read whatever the outcome. Because the interface is sealed, a switch over
 * the permitted records can be exhaustive without a default branch. Adding a variant therefore
 * requires changing the permits clause and every such switch.
 */
package io.github.dranovio.luau.v1.api.runtime;

import io.github.dranovio.luau.v1.api.debug.PauseInfo;
import io.github.dranovio.luau.v1.api.value.LuauValue;

import java.util.List;
import java.util.Objects;

/** Outcome from running code in a VM. */
public sealed interface ExecutionResult
        permits ExecutionResult.Completed,
        ExecutionResult.Paused,
        ExecutionResult.RuntimeFailed,
        ExecutionResult.LimitExceeded,
        ExecutionResult.Terminated {

    /** Resource metrics for this outcome. */
    ExecutionMetrics metrics();

    /** Execution produced zero or more values. */
    record Completed(List<LuauValue> values, ExecutionMetrics metrics) implements ExecutionResult {
        public Completed {
            // The copy is immutable and refuses null elements. An empty list stands for a run that
            // returned no values.
            values = List.copyOf(Objects.requireNonNull(values, "values"));
            Objects.requireNonNull(metrics, "metrics");
        }
    }

    /** Execution paused. */
    record Paused(PauseInfo pauseInfo, ExecutionMetrics metrics) implements ExecutionResult {
        public Paused {
            Objects.requireNonNull(pauseInfo, "pauseInfo");
            Objects.requireNonNull(metrics, "metrics");
        }
    }

    /** Luau runtime reported an error. */
    record RuntimeFailed(String message, ExecutionMetrics metrics) implements ExecutionResult {
        public RuntimeFailed {
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(metrics, "metrics");
        }
    }

    /** An execution resource limit was exceeded. */
    record LimitExceeded(Kind kind, String message, ExecutionMetrics metrics) implements ExecutionResult {
        /**
         * Kind names the resource that ran out, while the message is free text. Code that branches
         * on the cause should test the kind.
         */
        public LimitExceeded {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(metrics, "metrics");
        }

        /** Exceeded execution resource. */
        public enum Kind {
            RUNTIME,
            INTERRUPT_CHECKS,
            MEMORY,
            HOST_CALLS,
            HOST_OUTPUT,
            VALUE_CODEC
        }
    }

    /** Execution was terminated. */
    record Terminated(String message, ExecutionMetrics metrics) implements ExecutionResult {
        public Terminated {
            Objects.requireNonNull(message, "message");
            Objects.requireNonNull(metrics, "metrics");
        }
    }
}
