/*
 * Pairs the diagnostics from compiling one module with an optional chunk, and success is judged
 * only by whether the chunk is present.
 */
package io.github.dranovio.luau.v1.api.compile;

import io.github.dranovio.luau.v1.api.CompiledChunk;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Result from compiling a single Luau module. */
public record CompilationResult(List<CompilationDiagnostic> diagnostics, Optional<CompiledChunk> chunk) {
    public CompilationResult {
        // List.copyOf makes the list immutable and also throws on any null element.
        diagnostics = List.copyOf(Objects.requireNonNull(diagnostics, "diagnostics"));
        chunk = Objects.requireNonNull(chunk, "chunk");
    }

    public static CompilationResult success(CompiledChunk chunk) {
        return new CompilationResult(List.of(), Optional.of(chunk));
    }

    /**
     * An empty list would give a result with no chunk and nothing explaining the failure, so it is
     * refused.
     */
    public static CompilationResult failure(List<CompilationDiagnostic> diagnostics) {
        if (diagnostics.isEmpty()) {
            throw new IllegalArgumentException("A failed compilation requires a diagnostic");
        }
        return new CompilationResult(diagnostics, Optional.empty());
    }

    public boolean successful() {
        return chunk.isPresent();
    }
}
