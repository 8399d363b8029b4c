/*
 * Describes one compiler message as an immutable record tagged with the stage that raised it, a
 * severity, a machine-readable code, the module it concerns and a text. None of these may be null.
 * The three factories each build an error-severity diagnostic with a fixed code for their stage.
 * LINT has no factory, so lint diagnostics and any warning or information entries go through the
 * canonical constructor.
 */
package io.github.dranovio.luau.v1.api.compile;

import java.util.Objects;

/** A diagnostic emitted while compiling Luau source. */
public record CompilationDiagnostic(Stage stage, Severity severity, String code, String moduleName, String message) {

    /** Compilation stage that produced the diagnostic. */
    public enum Stage {
        /** Parsing stage. */
        PARSE,
        /** Type analysis stage. */
        TYPE,
        /** Linting stage. */
        LINT,
        /** Bytecode compilation stage. */
        COMPILE
    }

    /** Diagnostic severity. */
    public enum Severity {
        ERROR,
        WARNING,
        INFORMATION
    }

    /**
     * Each null component fails with a NullPointerException that names it; empty strings are still
     * accepted.
     */
    public CompilationDiagnostic {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(moduleName, "moduleName");
        Objects.requireNonNull(message, "message");
    }

    public static CompilationDiagnostic compileError(String moduleName, String message) {
        return new CompilationDiagnostic(Stage.COMPILE, Severity.ERROR, "LUAU_COMPILE_ERROR", moduleName, message);
    }

    public static CompilationDiagnostic typeError(String moduleName, String message) {
        return new CompilationDiagnostic(Stage.TYPE, Severity.ERROR, "LUAU_TYPE_ERROR", moduleName, message);
    }

    public static CompilationDiagnostic parseError(String moduleName, String message) {
        return new CompilationDiagnostic(Stage.PARSE, Severity.ERROR, "LUAU_PARSE_ERROR", moduleName, message);
    }
}
