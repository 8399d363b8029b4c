/*
 * Wraps one native Luau VM handle built from private copies of module names, bytecode and host
 * modules, and limits its use to the thread that constructed it. Before initialization the root
 * module can be run with execute; after a completed initialize, only invokeExport runs code. Every
 * invocation checks the thread and state, marks itself running, calls the native layer, decodes
 * the result and passes it to acceptInvocationResult, which records a pause, marks initialization
 * or marks the instance faulted. The debugger resumes, steps or terminates a paused invocation
 * through package-private methods. Pause and terminate requests may come from other threads and
 * hold the read lock, while reset and close hold the write lock.
 */
package io.github.dranovio.luau.v1.api;

import io.github.dranovio.luau.internal.jni.NativeBindings;
import io.github.dranovio.luau.internal.jni.NativeHostRegistry;
import io.github.dranovio.luau.internal.jni.NativeValue;
import io.github.dranovio.luau.internal.jni.NativeValueCodec;
import io.github.dranovio.luau.v1.api.debug.PauseInfo;
import io.github.dranovio.luau.v1.api.host.HostCallContext;
import io.github.dranovio.luau.v1.api.host.HostModule;
import io.github.dranovio.luau.v1.api.runtime.ExecutionBudget;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;
import io.github.dranovio.luau.v1.api.value.LuauValue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Long-lived Luau state bound to the thread that created it.
 */
public final class ScriptInstance implements AutoCloseable {
    /**
     * Every synchronized entry point compares the caller against this thread; only ownerThread,
     * debugger and the two debugger request methods skip the check.
     */
    private final Thread ownerThread;
    /**
     * The name, module and bytecode copies are kept so that reset can build an identical
     * replacement VM.
     */
    private final byte[] rootModuleNameUtf8;
    private final byte[][] moduleNamesUtf8;
    private final byte[][] bytecodes;
    private final List<HostModule> hostModules;
    private final long maxMemoryBytes;
    private final ScriptDebugger debugger;
    /** Guards nativeHandle presence so debugger signals cannot race with close or reset. */
    private final ReentrantReadWriteLock nativeHandleLock = new ReentrantReadWriteLock();
    /**
     * Zero means closed; every guard tests it before the handle is passed to native code.
     */
    private long nativeHandle;
    /**
     * Once set, invocations are refused until reset; it is set by exceptions, by any result other
     * than Completed or Paused, and by terminatePaused.
     */
    private boolean faulted;
    /**
     * Becomes true only when an INITIALIZE operation completes, and decides whether execute or
     * invokeExport is allowed.
     */
    private boolean initialized;
    /**
     * Synchronized methods are reentrant, so a nested call on the owner thread during a native
     * call would pass the monitor; this flag makes such a call fail instead.
     */
    private boolean running;
    /**
     * These three pause fields are set together in acceptInvocationResult and cleared together in
     * clearPause.
     */
    private PausedOperation pausedOperation;
    private HostCallContext pausedHostContext;
    private PauseInfo pauseInfo;

    ScriptInstance(
            byte[] rootModuleNameUtf8,
            byte[][] moduleNamesUtf8,
            byte[][] bytecodes,
            List<HostModule> hostModules,
            long maxMemoryBytes
    ) {
        // Cloning means that later changes to the caller's arrays cannot alter what this instance
        // or a reset VM runs.
        this.rootModuleNameUtf8 = Objects.requireNonNull(rootModuleNameUtf8, "rootModuleNameUtf8").clone();
        this.moduleNamesUtf8 = deepClone(moduleNamesUtf8, "moduleNamesUtf8");
        this.bytecodes = deepClone(bytecodes, "bytecodes");
        this.hostModules = List.copyOf(Objects.requireNonNull(hostModules, "hostModules"));
        this.maxMemoryBytes = maxMemoryBytes;
        this.ownerThread = Thread.currentThread();
        // The registry is built from the copied host module list, so it is the same list that
        // reset reuses.
        this.nativeHandle = NativeBindings.createInstance(
                this.rootModuleNameUtf8,
                this.moduleNamesUtf8,
                this.bytecodes,
                NativeHostRegistry.create(this.hostModules),
                maxMemoryBytes);
        // The debugger is created last, after a valid native handle exists.
        this.debugger = new ScriptDebugger(this);
    }

    /** Executes the root module. */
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
        checkOwnerThread();
        checkUsable();
        Objects.requireNonNull(hostContext, "hostContext");
        Objects.requireNonNull(budget, "budget");
        // Once initialize has completed, the root module cannot be run again through execute; a
        // completed execute leaves initialized false, so execute may be repeated.
        if (initialized) {
            throw new IllegalStateException("Use invokeExport after the instance is initialized");
        }
        // Running is set only after all checks pass, so a rejected call never leaves the flag set.
        beginInvocation();
        try {
            ExecutionResult result = CompiledChunk.decodeExecutionResult(
                    NativeBindings.executeInstance(
                            nativeHandle,
                            hostContext,
                            budget.maxRuntimeNanos(),
                            budget.maxInterruptChecks(),
                            budget.maxHostCalls(),
                            budget.maxHostOutputBytes()));
            acceptInvocationResult(result, PausedOperation.EXECUTE, hostContext);
            return result;
        } catch (RuntimeException | Error throwable) {
            faulted = true;
            throw throwable;
        } finally {
            running = false;
        }
    }

    /** Executes the root module once before any export may be invoked. */
    public synchronized ExecutionResult initialize() {
        return initialize(HostCallContext.empty(), ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult initialize(ExecutionBudget budget) {
        return initialize(HostCallContext.empty(), budget);
    }

    public synchronized ExecutionResult initialize(HostCallContext hostContext) {
        return initialize(hostContext, ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult initialize(HostCallContext hostContext, ExecutionBudget budget) {
        checkOwnerThread();
        checkUsable();
        Objects.requireNonNull(hostContext, "hostContext");
        Objects.requireNonNull(budget, "budget");
        // Initialization runs at most once per native VM; only reset allows it again.
        if (initialized) {
            throw new IllegalStateException("Script instance is already initialized");
        }
        beginInvocation();
        try {
            ExecutionResult result = CompiledChunk.decodeExecutionResult(
                    NativeBindings.initializeInstance(
                            nativeHandle,
                            hostContext,
                            budget.maxRuntimeNanos(),
                            budget.maxInterruptChecks(),
                            budget.maxHostCalls(),
                            budget.maxHostOutputBytes()));
            acceptInvocationResult(result, PausedOperation.INITIALIZE, hostContext);
            return result;
        } catch (RuntimeException | Error throwable) {
            faulted = true;
            throw throwable;
        } finally {
            running = false;
        }
    }

    /** Invokes an exported function of the initialized instance. */
    public synchronized ExecutionResult invokeExport(String name, List<LuauValue> arguments) {
        return invokeExport(name, arguments, HostCallContext.empty(), ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult invokeExport(String name, List<LuauValue> arguments, ExecutionBudget budget) {
        return invokeExport(name, arguments, HostCallContext.empty(), budget);
    }

    public synchronized ExecutionResult invokeExport(
            String name, List<LuauValue> arguments, HostCallContext hostContext) {
        return invokeExport(name, arguments, hostContext, ExecutionBudget.DEFAULT);
    }

    public synchronized ExecutionResult invokeExport(
            String name, List<LuauValue> arguments, HostCallContext hostContext, ExecutionBudget budget) {
        checkOwnerThread();
        checkUsable();
        validateExportName(name);
        Objects.requireNonNull(arguments, "arguments");
        Objects.requireNonNull(hostContext, "hostContext");
        Objects.requireNonNull(budget, "budget");
        if (!initialized) {
            throw new IllegalStateException("Script instance is not initialized");
        }
        // Arguments are converted before beginInvocation and outside the try, so a conversion
        // failure, or a null element rejected by List.copyOf, throws without faulting the
        // instance.
        NativeValue[] nativeArguments = NativeValueCodec.toNativeValues(List.copyOf(arguments));
        beginInvocation();
        try {
            ExecutionResult result = CompiledChunk.decodeExecutionResult(
                    NativeBindings.invokeExport(
                            nativeHandle,
                            name.getBytes(StandardCharsets.UTF_8),
                            nativeArguments,
                            hostContext,
                            budget.maxRuntimeNanos(),
                            budget.maxInterruptChecks(),
                            budget.maxHostCalls(),
                            budget.maxHostOutputBytes()));
            acceptInvocationResult(result, PausedOperation.INVOKE_EXPORT, hostContext);
            return result;
        } catch (RuntimeException | Error throwable) {
            faulted = true;
            throw throwable;
        } finally {
            running = false;
        }
    }

    /** Reports whether a failed or unsuccessful invocation made this instance unusable. */
    public synchronized boolean isFaulted() {
        checkOwnerThread();
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Script instance is closed");
        }
        return faulted;
    }

    public Thread ownerThread() {
        return ownerThread;
    }

    public ScriptDebugger debugger() {
        return debugger;
    }

    /**
     * Replaces the native VM with a fresh instance and clears initialization and fault state while
     * retaining host modules and breakpoints.
     */
    public synchronized void reset() {
        checkOwnerThread();
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Script instance is closed");
        }
        // A paused native invocation must first be ended through the debugger's terminate path.
        checkNotRunning();
        if (pausedOperation != null) {
            throw new IllegalStateException("Terminate a paused invocation before resetting its script instance");
        }
        nativeHandleLock.writeLock().lock();
        try {
            // The replacement is created before the old handle is closed; if creation throws, the
            // old handle and all flags stay as they were.
            long replacement = NativeBindings.createInstance(
                    rootModuleNameUtf8,
                    moduleNamesUtf8,
                    bytecodes,
                    NativeHostRegistry.create(hostModules),
                    maxMemoryBytes);
            NativeBindings.closeInstance(nativeHandle);
            nativeHandle = replacement;
            faulted = false;
            initialized = false;
            clearPause();
            // Runs under the write lock, after the new handle and the cleared flags are in place.
            debugger.reapplyAfterReset();
        } finally {
            nativeHandleLock.writeLock().unlock();
        }
    }

    @Override
    public synchronized void close() {
        checkOwnerThread();
        checkNotRunning();
        nativeHandleLock.writeLock().lock();
        try {
            if (nativeHandle != 0L) {
                NativeBindings.closeInstance(nativeHandle);
                nativeHandle = 0L;
                clearPause();
                // Only the private copies are zeroed. A closed instance rejects reset, so the
                // cleared bytecode is never run again.
                for (byte[] bytecode : bytecodes) {
                    Arrays.fill(bytecode, (byte) 0);
                }
            }
        } finally {
            nativeHandleLock.writeLock().unlock();
        }
    }

    /**
     * Checks run in a fixed order: closed, then faulted, then paused; a faulted and paused
     * instance reports faulted.
     */
    private void checkUsable() {
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Script instance is closed");
        }
        if (faulted) {
            throw new IllegalStateException("Script instance is faulted");
        }
        if (pausedOperation != null) {
            throw new IllegalStateException("Script instance is paused; use its debugger to resume or terminate");
        }
    }

    private void beginInvocation() {
        checkNotRunning();
        running = true;
    }

    private void checkNotRunning() {
        if (running) {
            throw new IllegalStateException("Script instance is already executing");
        }
    }

    private void checkOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException("Script instance can only be used from its owner thread");
        }
    }

    /**
     * allowPaused is true for resume, step and terminate, and false for breakpoint edits, which
     * must happen while no invocation is paused.
     */
    synchronized void checkDebuggerAccess(boolean allowPaused) {
        checkOwnerThread();
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Script instance is closed");
        }
        if (faulted) {
            throw new IllegalStateException("Script instance is faulted");
        }
        checkNotRunning();
        if (!allowPaused && pausedOperation != null) {
            throw new IllegalStateException("Breakpoints cannot change while execution is paused");
        }
    }

    /**
     * Faults are not checked here, so pause info can still be read after a fault; by then it is
     * normally empty because fault paths clear the pause.
     */
    synchronized void checkDebuggerReadAccess() {
        checkOwnerThread();
        if (nativeHandle == 0L) {
            throw new IllegalStateException("Script instance is closed");
        }
        checkNotRunning();
    }

    synchronized int updateBreakpoint(String moduleName, int line, boolean enabled) {
        checkDebuggerAccess(false);
        // The native integer result is returned unchanged to the debugger.
        return NativeBindings.setBreakpoint(nativeHandle, moduleName.getBytes(StandardCharsets.UTF_8), line, enabled);
    }

    synchronized Optional<PauseInfo> debuggerPauseInfo() {
        checkDebuggerReadAccess();
        return Optional.ofNullable(pauseInfo);
    }

    /**
     * Neither synchronized nor checked against the owner thread, so another thread can call it
     * while an invocation holds the monitor; the read lock keeps close and reset from freeing or
     * replacing the handle during the native call.
     */
    void requestDebuggerPause() {
        nativeHandleLock.readLock().lock();
        try {
            if (nativeHandle == 0L) {
                throw new IllegalStateException("Script instance is closed");
            }
            NativeBindings.requestPauseInstance(nativeHandle);
        } finally {
            nativeHandleLock.readLock().unlock();
        }
    }

    void requestDebuggerTermination() {
        nativeHandleLock.readLock().lock();
        try {
            if (nativeHandle == 0L) {
                throw new IllegalStateException("Script instance is closed");
            }
            NativeBindings.requestTerminateInstance(nativeHandle);
        } finally {
            nativeHandleLock.readLock().unlock();
        }
    }

    synchronized ExecutionResult resumePaused() {
        // Mode 0 resumes; stepPaused accepts only modes 1 to 3 and forwards them unchanged.
        return continuePaused(0);
    }

    synchronized ExecutionResult stepPaused(int stepMode) {
        if (stepMode < 1 || stepMode > 3) {
            throw new IllegalArgumentException("Debugger step mode must be between 1 and 3");
        }
        return continuePaused(stepMode);
    }

    /**
     * The operation and host context are copied to locals before the native call because
     * acceptInvocationResult replaces or clears the fields. Keeping the original operation means a
     * paused initialize that later completes still sets initialized. For example, INITIALIZE
     * pauses, resume returns Completed, and initialized becomes true.
     */
    private ExecutionResult continuePaused(int stepMode) {
        checkDebuggerAccess(true);
        if (pausedOperation == null || pausedHostContext == null || pauseInfo == null) {
            throw new IllegalStateException("Script instance is not paused");
        }
        PausedOperation operation = pausedOperation;
        HostCallContext hostContext = pausedHostContext;
        beginInvocation();
        try {
            ExecutionResult result = CompiledChunk.decodeExecutionResult(
                    NativeBindings.resumeInstance(nativeHandle, hostContext, stepMode));
            acceptInvocationResult(result, operation, hostContext);
            return result;
        } catch (RuntimeException | Error throwable) {
            faulted = true;
            clearPause();
            throw throwable;
        } finally {
            running = false;
        }
    }

    /**
     * This runs without beginInvocation, and both outcomes leave the instance faulted with the
     * pause cleared, so reset is needed before further use.
     */
    synchronized ExecutionResult terminatePaused() {
        checkDebuggerAccess(true);
        if (pausedOperation == null) {
            throw new IllegalStateException("Script instance is not paused");
        }
        ExecutionResult result = CompiledChunk.decodeExecutionResult(
                NativeBindings.terminatePausedInstance(nativeHandle));
        // Any decoded result other than Terminated is reported as a LinkageError after the state
        // is marked faulted.
        if (!(result instanceof ExecutionResult.Terminated)) {
            faulted = true;
            clearPause();
            throw new LinkageError("Native debugger termination returned an invalid result");
        }
        faulted = true;
        clearPause();
        return result;
    }

    /**
     * A Paused result leaves initialized and faulted untouched and stores what resume needs. A
     * Completed result sets initialized only for INITIALIZE. Every other result faults the
     * instance.
     */
    private void acceptInvocationResult(
            ExecutionResult result, PausedOperation operation, HostCallContext hostContext) {
        if (result instanceof ExecutionResult.Paused paused) {
            pausedOperation = operation;
            pausedHostContext = hostContext;
            pauseInfo = paused.pauseInfo();
            return;
        }
        clearPause();
        if (result instanceof ExecutionResult.Completed) {
            if (operation == PausedOperation.INITIALIZE) {
                initialized = true;
            }
        } else {
            faulted = true;
        }
    }

    private void clearPause() {
        pausedOperation = null;
        pausedHostContext = null;
        pauseInfo = null;
    }

    /**
     * Records which entry point a pause belongs to, so that completing it after a resume is
     * handled like the original call.
     */
    private enum PausedOperation {
        EXECUTE,
        INITIALIZE,
        INVOKE_EXPORT
    }

    private static void validateExportName(String name) {
        Objects.requireNonNull(name, "name");
        // Length counts UTF-16 chars, not UTF-8 bytes: a 257-char name is rejected, and so are an
        // empty or all-whitespace name.
        if (name.isBlank() || name.length() > 256 || name.indexOf('\0') >= 0) {
            throw new IllegalArgumentException(
                    "Export name must be non-blank, at most 256 characters, and contain no NUL");
        }
    }

    /**
     * The outer array is cloned and then each row is cloned; a null row fails with a message
     * naming its index, such as bytecodes[2].
     */
    private static byte[][] deepClone(byte[][] values, String name) {
        Objects.requireNonNull(values, name);
        byte[][] copy = values.clone();
        for (int i = 0; i < copy.length; i++) {
            copy[i] = Objects.requireNonNull(copy[i], name + "[" + i + "]").clone();
        }
        return copy;
    }
}
