/*
 * Holds a compiled Luau program as parallel arrays of module names and bytecode, together with the
 * host modules it may call, and runs it through the native bindings. execute() performs one native
 * run under a budget and maps the native result record to an ExecutionResult. createInstance()
 * passes the same arrays to a ScriptInstance, with a memory cap taken from its config. Methods
 * that read or clear the bytecode are synchronized on the chunk, and close() zeroes and drops the
 * bytecode so later execute or createInstance calls fail with IllegalStateException. The root
 * module name given to native code is the chunk name encoded as UTF-8.
 */
package io.github.dranovio.luau.v1.api;

import io.github.dranovio.luau.internal.jni.NativeBindings;
import io.github.dranovio.luau.internal.jni.NativeExecutionResult;
import io.github.dranovio.luau.internal.jni.NativeHostRegistry;
import io.github.dranovio.luau.internal.jni.NativeLuauException;
import io.github.dranovio.luau.internal.jni.NativePauseInfo;
import io.github.dranovio.luau.internal.jni.NativeStackFrame;
import io.github.dranovio.luau.internal.jni.NativeValueCodec;
import io.github.dranovio.luau.v1.api.debug.PauseInfo;
import io.github.dranovio.luau.v1.api.debug.SourceLocation;
import io.github.dranovio.luau.v1.api.debug.StackFrame;
import io.github.dranovio.luau.v1.api.host.HostCallContext;
import io.github.dranovio.luau.v1.api.host.HostModule;
import io.github.dranovio.luau.v1.api.runtime.ExecutionBudget;
import io.github.dranovio.luau.v1.api.runtime.ExecutionMetrics;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;
import io.github.dranovio.luau.v1.api.runtime.InstanceConfig;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CompiledChunk implements AutoCloseable {
    /**
     * The 64 MiB of the default instance configuration. execute() always uses this cap, while
     * instances take theirs from the InstanceConfig they are given.
     */
    private static final long DEFAULT_MAX_MEMORY_BYTES = InstanceConfig.DEFAULT.maxMemoryBytes();
    private final LuauRuntime runtime;
    private final String chunkName;
    /**
     * The chunk name is encoded once here so that every native call reuses the same bytes.
     */
    private final byte[] rootModuleNameUtf8;
    /**
     * moduleNamesUtf8[i] names the module whose bytecode is bytecodes[i]; the constructor enforces
     * equal lengths.
     */
    private final byte[][] moduleNamesUtf8;
    private final Set<String> moduleNames;
    private final List<HostModule> hostModules;
    private final Set<String> hostModuleNames;
    private final Map<String, String> hostModuleVersions;
    /**
     * Not final because close() sets it to null, which execute and createInstance treat as the
     * closed state.
     */
    private byte[][] bytecodes;

    CompiledChunk(
            LuauRuntime runtime,
            String chunkName,
            byte[][] moduleNamesUtf8,
            byte[][] bytecodes,
            List<HostModule> hostModules
    ) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        this.chunkName = Objects.requireNonNull(chunkName, "chunkName");
        this.rootModuleNameUtf8 = chunkName.getBytes(StandardCharsets.UTF_8);
        // Both arrays are copied down to each element, so later changes to the caller's arrays do
        // not reach this chunk; a null element is reported along with its index.
        this.moduleNamesUtf8 = deepClone(moduleNamesUtf8, "moduleNamesUtf8");
        this.bytecodes = deepClone(bytecodes, "bytecodes");
        if (this.moduleNamesUtf8.length != this.bytecodes.length) {
            throw new IllegalArgumentException("Module name and bytecode counts must match");
        }
        // Duplicate module names collapse into one entry, and Set.copyOf returns an unmodifiable
        // set whose iteration order is unspecified.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (byte[] moduleName : this.moduleNamesUtf8) {
            names.add(new String(moduleName, StandardCharsets.UTF_8));
        }
        this.moduleNames = Set.copyOf(names);
        this.hostModules = List.copyOf(Objects.requireNonNull(hostModules, "hostModules"));
        LinkedHashSet<String> hostNames = new LinkedHashSet<>();
        LinkedHashMap<String, String> hostVersions = new LinkedHashMap<>();
        // If two host modules share a name, the name appears once and the map keeps the interface
        // version of the later module.
        this.hostModules.forEach(module -> {
            hostNames.add(module.name());
            hostVersions.put(module.name(), module.interfaceVersion());
        });
        this.hostModuleNames = Set.copyOf(hostNames);
        this.hostModuleVersions = Map.copyOf(hostVersions);
    }

    public String chunkName() {
        return chunkName;
    }

    public Set<String> moduleNames() {
        return moduleNames;
    }

    public Set<String> hostModuleNames() {
        return hostModuleNames;
    }

    public Map<String, String> hostModuleVersions() {
        return hostModuleVersions;
    }

    public synchronized ExecutionResult execute() {
        return execute(HostCallContext.empty(), ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult execute(ExecutionBudget budget) {
        return execute(HostCallContext.empty(), budget);
    }

    public synchronized ExecutionResult execute(HostCallContext hostContext) {
        return execute(hostContext, ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult execute(HostCallContext hostContext, ExecutionBudget budget) {
        if (bytecodes == null) {
            throw new IllegalStateException("Compiled chunk is closed");
        }
        Objects.requireNonNull(hostContext, "hostContext");
        Objects.requireNonNull(budget, "budget");
        // All the overloads end up here; a fresh NativeHostRegistry is built from the host modules
        // for every run, and only the memory cap is fixed rather than taken from the budget.
        try {
            return decodeExecutionResult(NativeBindings.execute(
                    rootModuleNameUtf8,
                    moduleNamesUtf8,
                    bytecodes,
                    NativeHostRegistry.create(hostModules),
                    hostContext,
                    budget.maxRuntimeNanos(),
                    budget.maxInterruptChecks(),
                    budget.maxHostCalls(),
                    budget.maxHostOutputBytes(),
                    DEFAULT_MAX_MEMORY_BYTES));
        } catch (NativeLuauException exception) {
            // Only a failure of the native boundary itself becomes an exception; script errors and
            // exceeded limits come back as ExecutionResult values.
            throw new IllegalStateException("Native Luau execution boundary failed", exception);
        }
    }

    public synchronized ScriptInstance createInstance() {
        return createInstance(InstanceConfig.DEFAULT);
    }

    /**
     * Only the memory cap comes from the config; the module arrays and host modules are the
     * chunk's own.
     */
    public synchronized ScriptInstance createInstance(InstanceConfig config) {
        if (bytecodes == null) {
            throw new IllegalStateException("Compiled chunk is closed");
        }
        Objects.requireNonNull(config, "config");
        return new ScriptInstance(
                rootModuleNameUtf8,
                moduleNamesUtf8,
                bytecodes,
                hostModules,
                config.maxMemoryBytes());
    }

    /**
     * Metrics are built first because every status carries them, and a null message decodes to an
     * empty string.
     */
    static ExecutionResult decodeExecutionResult(NativeExecutionResult result) {
        ExecutionMetrics metrics = new ExecutionMetrics(
                Duration.ofNanos(result.elapsedNanos()),
                result.interruptChecks(),
                result.currentMemoryBytes(),
                result.peakMemoryBytes(),
                result.hostCalls(),
                result.hostOutputBytes());
        String message = result.messageUtf8() == null
                ? ""
                : new String(result.messageUtf8(), StandardCharsets.UTF_8);
        // Codes 1 and 5 are runtime failures, 2 to 4 and 6 to 8 name the exceeded limit, 9 is a
        // pause and 10 a termination; for example, status 4 gives LimitExceeded with kind MEMORY.
        // Any other code throws LinkageError.
        return switch (result.status()) {
            // Only a completed run decodes return values; every other status ignores
            // result.values().
            case 0 -> new ExecutionResult.Completed(
                    NativeValueCodec.fromNativeValues(result.values()),
                    metrics);
            case 1 -> new ExecutionResult.RuntimeFailed(message, metrics);
            case 2 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.RUNTIME,
                    message,
                    metrics);
            case 3 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.INTERRUPT_CHECKS,
                    message,
                    metrics);
            case 4 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.MEMORY,
                    message,
                    metrics);
            case 5 -> new ExecutionResult.RuntimeFailed(message, metrics);
            case 6 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.VALUE_CODEC,
                    message,
                    metrics);
            case 7 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.HOST_CALLS,
                    message,
                    metrics);
            case 8 -> new ExecutionResult.LimitExceeded(
                    ExecutionResult.LimitExceeded.Kind.HOST_OUTPUT,
                    message,
                    metrics);
            // A paused status must carry pause info, or decodePauseInfo throws.
            case 9 -> new ExecutionResult.Paused(
                    decodePauseInfo(result.pauseInfo()),
                    metrics);
            case 10 -> new ExecutionResult.Terminated(message, metrics);
            default -> throw new LinkageError("Unknown native execution status: " + result.status());
        };
    }

    /**
     * Maps reason codes 0, 1 and 2 to BREAKPOINT, REQUESTED and STEP, decodes the current module
     * name and line, and converts the native stack frames in array order.
     */
    private static PauseInfo decodePauseInfo(NativePauseInfo nativePause) {
        if (nativePause == null) {
            throw new LinkageError("Native paused execution did not include pause information");
        }
        PauseInfo.Reason reason = switch (nativePause.reason()) {
            case 0 -> PauseInfo.Reason.BREAKPOINT;
            case 1 -> PauseInfo.Reason.REQUESTED;
            case 2 -> PauseInfo.Reason.STEP;
            default -> throw new LinkageError("Unknown native pause reason: " + nativePause.reason());
        };
        SourceLocation location =
                new SourceLocation(
                        new String(nativePause.moduleNameUtf8(), StandardCharsets.UTF_8),
                        nativePause.line());
        List<StackFrame> frames = Arrays
                .stream(nativePause.stackFrames())
                .map(CompiledChunk::decodeStackFrame)
                .toList();
        return new PauseInfo(reason, location, frames);
    }

    /**
     * The module and function names arrive as UTF-8 bytes and are decoded here.
     */
    private static StackFrame decodeStackFrame(
            NativeStackFrame frame) {
        return new StackFrame(
                new SourceLocation(
                        new String(frame.moduleNameUtf8(), StandardCharsets.UTF_8),
                        frame.line()),
                new String(frame.functionNameUtf8(), StandardCharsets.UTF_8));
    }

    LuauRuntime runtime() {
        return runtime;
    }

    @Override
    public synchronized void close() {
        // Each bytecode array is zero-filled before the reference is dropped; a second call finds
        // null and does nothing.
        if (bytecodes != null) {
            for (byte[] bytecode : bytecodes) {
                Arrays.fill(bytecode, (byte) 0);
            }
            bytecodes = null;
        }
    }

    /**
     * clone() on the outer array copies only the references, so each inner array is cloned
     * separately.
     */
    private static byte[][] deepClone(byte[][] values, String name) {
        Objects.requireNonNull(values, name);
        byte[][] copy = values.clone();
        for (int index = 0; index < copy.length; index++) {
            copy[index] = Objects.requireNonNull(copy[index], name + "[" + index + "]").clone();
        }
        return copy;
    }
}
