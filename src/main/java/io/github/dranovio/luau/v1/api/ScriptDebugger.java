/*
 * Tracks breakpoint requests for one ScriptInstance and passes pause, step, resume and terminate
 * calls to it. One map holds each stored Breakpoint under its requested location. Another counts
 * requests per resolved location, so the instance gets one set and one clear per resolved line.
 * Breakpoint changes first check debugger access, and reapplyAfterReset reinstalls the counted
 * locations.
 */
package io.github.dranovio.luau.v1.api;

import io.github.dranovio.luau.internal.validation.ModuleNames;
import io.github.dranovio.luau.v1.api.debug.Breakpoint;
import io.github.dranovio.luau.v1.api.debug.PauseInfo;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Breakpoint and execution-control view over one script instance.
 *
 * <p>Breakpoints are requested by module name and source line; the runtime may
 * resolve a request to a different line. {@link #setBreakpoint(String, int)}
 * returns a breakpoint carrying both the requested and the resolved line.
 */
public final class ScriptDebugger {
    private final ScriptInstance instance;
    private final Map<RequestKey, Breakpoint> breakpoints = new LinkedHashMap<>();
    private final Map<ResolvedKey, Integer> resolvedReferences = new LinkedHashMap<>();

    ScriptDebugger(ScriptInstance instance) {
        this.instance = Objects.requireNonNull(instance, "instance");
    }

    public Breakpoint setBreakpoint(String moduleName, int line) {
        ModuleNames.requireValid(moduleName);
        if (line <= 0) {
            throw new IllegalArgumentException("Breakpoint line must be positive");
        }
        instance.checkDebuggerAccess(false);

        var request = new RequestKey(moduleName, line);
        // A repeated request returns the stored breakpoint without calling the instance or adding
        // a reference.
        var existing = breakpoints.get(request);
        if (existing != null) {
            return existing;
        }

        var resolvedLine = instance.updateBreakpoint(moduleName, line, true);
        // A non-positive resolved line is clamped to 0; an unresolved breakpoint is returned but
        // neither stored nor counted.
        var breakpoint = new Breakpoint(moduleName, line, Math.max(resolvedLine, 0));
        if (breakpoint.resolved()) {
            breakpoints.put(request, breakpoint);
            var resolved = new ResolvedKey(moduleName, resolvedLine);
            resolvedReferences.merge(resolved, 1, Integer::sum);
        }
        return breakpoint;
    }

    public void removeBreakpoint(Breakpoint breakpoint) {
        instance.checkDebuggerAccess(false);
        Objects.requireNonNull(breakpoint, "breakpoint");
        var request = new RequestKey(breakpoint.moduleName(), breakpoint.requestedLine());
        var active = breakpoints.get(request);
        // Comparing whole records also rejects a breakpoint for this request whose resolved line
        // differs from the stored one.
        if (!breakpoint.equals(active)) {
            throw new IllegalArgumentException("Breakpoint is not active on this debugger");
        }

        var resolved = new ResolvedKey(breakpoint.moduleName(), breakpoint.resolvedLine());
        var references = resolvedReferences.getOrDefault(resolved, 0);
        // Only the last reference clears the instance breakpoint; earlier removals just decrement
        // the count.
        if (references <= 1) {
            instance.updateBreakpoint(breakpoint.moduleName(), breakpoint.resolvedLine(), false);
            resolvedReferences.remove(resolved);
        } else {
            resolvedReferences.put(resolved, references - 1);
        }
        breakpoints.remove(request);
    }

    public void clearBreakpoints() {
        instance.checkDebuggerAccess(false);
        // Each resolved location is cleared once, however many requests share it.
        for (var location : Set.copyOf(resolvedReferences.keySet())) {
            instance.updateBreakpoint(location.moduleName(), location.line(), false);
        }
        resolvedReferences.clear();
        breakpoints.clear();
    }

    public Set<Breakpoint> breakpoints() {
        // Uses the read-access check, not the modifying one, and returns an unmodifiable copy.
        instance.checkDebuggerReadAccess();
        return Set.copyOf(breakpoints.values());
    }

    public boolean isPaused() {
        return instance.debuggerPauseInfo().isPresent();
    }

    public Optional<PauseInfo> pauseInfo() {
        return instance.debuggerPauseInfo();
    }

    public void requestPause() {
        instance.requestDebuggerPause();
    }

    public void requestTerminate() {
        instance.requestDebuggerTermination();
    }

    public ExecutionResult resume() {
        return instance.resumePaused();
    }

    /**
     * The three step methods differ only in the code passed to stepPaused.
     */
    public ExecutionResult stepInto() {
        return instance.stepPaused(1);
    }

    public ExecutionResult stepOver() {
        return instance.stepPaused(2);
    }

    public ExecutionResult stepOut() {
        return instance.stepPaused(3);
    }

    public ExecutionResult terminate() {
        return instance.terminatePaused();
    }

    /**
     * Reinstalls locations in first-set order; a changed resolved line throws, leaving earlier
     * locations already reinstalled and the maps unchanged.
     */
    void reapplyAfterReset() {
        for (var location : resolvedReferences.keySet()) {
            var resolved = instance.updateBreakpoint(
                    location.moduleName(), location.line(), true);
            if (resolved != location.line()) {
                throw new IllegalStateException(
                        "Breakpoint resolution changed after resetting the same compiled program");
            }
        }
    }

    /**
     * Distinct key types stop requested and resolved lines from being mixed up.
     */
    private record RequestKey(String moduleName, int line) {
    }

    private record ResolvedKey(String moduleName, int line) {
    }
}
