/*
 * Drives ScriptDebugger on instances of PROGRAM. The cases cover breakpoints, stepping into, over
 * and out, breakpoint edits across pause and reset, and pause or termination requested from
 * another thread. Each case invokes an export on the test thread and reads the Paused result
 * through paused. It then resumes or steps, and each of those calls returns either another Paused
 * or the final Completed result.
 */
package io.github.dranovio.luau.v1.api;

import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.LONG;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.dranovio.luau.v1.api.debug.PauseInfo;
import io.github.dranovio.luau.v1.api.debug.PauseInfo.Reason;
import io.github.dranovio.luau.v1.api.debug.SourceLocation;
import io.github.dranovio.luau.v1.api.debug.StackFrame;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;
import io.github.dranovio.luau.v1.api.runtime.InstanceConfig;
import io.github.dranovio.luau.v1.api.value.LuauNumber;
import io.github.dranovio.luau.v1.api.value.LuauValue;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class ScriptDebuggerTest {
    static final String PROGRAM = """
            local M = {}
            local function helper(x)
                local y = x * 2
                return y
            end
            function M.run(x)
                local a = helper(x)
                local b = a + 1
                return b
            end
            function M.spin()
                while true do end
            end
            return M
            """;
    static final List<LuauValue> ONE = List.of(new LuauNumber(1));

    /**
     * Compiles PROGRAM beside an unused other module, and initialize must complete before any
     * export can be invoked.
     */
    static ScriptInstance instance() {
        var result = LuauRuntime.getInstance().compile("main", Map.of("main", PROGRAM, "other", "return 1"));
        var instance = result.chunk().orElseThrow().createInstance(InstanceConfig.DEFAULT);
        values(instance.initialize());
        return instance;
    }

    /**
     * Also checks that the pause is in main at the given line.
     */
    static PauseInfo paused(Reason reason, int line, ExecutionResult result) {
        var info = assertInstanceOf(ExecutionResult.Paused.class, result, result.toString()).pauseInfo();
        assertEquals(reason, info.reason());
        assertEquals(new SourceLocation("main", line), info.location());
        return info;
    }

    /**
     * The 100 ms sleep lets the caller start the export first, so the request arrives while the
     * export is running on the owner thread.
     */
    static void fromOtherThread(ScriptInstance instance, Consumer<ScriptDebugger> request) {
        CompletableFuture.runAsync(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            request.accept(instance.debugger());
        });
    }

    @Test
    void breakpointPausesWithFramesAndResumes() {
        try (var instance = instance()) {
            var debugger = instance.debugger();
            var breakpoint = debugger.setBreakpoint("main", 3);
            assertEquals(3, breakpoint.resolvedLine());
            var info = paused(Reason.BREAKPOINT, 3, instance.invokeExport("run", ONE));
            assertEquals(List.of(new StackFrame(new SourceLocation("main", 3), "helper"),
                    new StackFrame(new SourceLocation("main", 7), "run")), info.stackFrames());
            assertTrue(debugger.isPaused());
            assertEquals(info, debugger.pauseInfo().orElseThrow());
            // Resuming finishes the call with its normal result.
            assertEquals(List.of(new LuauNumber(3)), values(debugger.resume()));
            assertFalse(debugger.isPaused());
        }
    }

    @Test
    void stepsIntoOverAndOut() {
        try (var instance = instance()) {
            var debugger = instance.debugger();
            debugger.setBreakpoint("main", 7);
            paused(Reason.BREAKPOINT, 7, instance.invokeExport("run", ONE));
            paused(Reason.STEP, 3, debugger.stepInto());
            paused(Reason.STEP, 4, debugger.stepOver());
            paused(Reason.STEP, 8, debugger.stepOut());
            assertEquals(List.of(new LuauNumber(3)), values(debugger.resume()));

            paused(Reason.BREAKPOINT, 7, instance.invokeExport("run", ONE));
            paused(Reason.STEP, 8, debugger.stepOver());
            paused(Reason.STEP, 9, debugger.stepOver());
            assertEquals(List.of(new LuauNumber(3)), values(debugger.stepOut()));
        }
    }

    @Test
    void breakpointEditsStopThePausingAndSurviveReset() {
        try (var instance = instance()) {
            var debugger = instance.debugger();
            var breakpoint = debugger.setBreakpoint("main", 3);
            // A breakpoint in an unknown module is returned unresolved instead of throwing.
            assertFalse(debugger.setBreakpoint("absent", 3).resolved());
            // The breakpoint set before the reset still pauses the re-initialized instance.
            instance.reset();
            values(instance.initialize());
            paused(Reason.BREAKPOINT, 3, instance.invokeExport("run", ONE));
            // While the instance is paused, breakpoint edits and new calls are refused.
            assertThrows(IllegalStateException.class, () -> debugger.setBreakpoint("main", 8));
            assertThrows(IllegalStateException.class, () -> instance.invokeExport("run", ONE));
            values(debugger.resume());
            debugger.removeBreakpoint(breakpoint);
            assertEquals(List.of(new LuauNumber(3)), values(instance.invokeExport("run", ONE)));
            debugger.setBreakpoint("main", 4);
            debugger.setBreakpoint("main", 8);
            // Clearing drops both remaining breakpoints, so the call runs through.
            debugger.clearBreakpoints();
            assertEquals(List.of(new LuauNumber(3)), values(instance.invokeExport("run", ONE)));
            // With nothing paused, resume throws.
            assertThrows(IllegalStateException.class, debugger::resume);
        }
    }

    @Test
    void requestedPauseAndTerminationComeFromAnotherThread() {
        try (var instance = instance()) {
            var debugger = instance.debugger();
            fromOtherThread(instance, ScriptDebugger::requestPause);
            var info = paused(Reason.REQUESTED, 12, instance.invokeExport("spin", List.of(), LONG));
            assertEquals("spin", info.stackFrames().get(0).functionName());
            // Reset is refused while paused; terminate ends the call and leaves the instance
            // faulted until the next reset.
            assertThrows(IllegalStateException.class, instance::reset);
            assertInstanceOf(ExecutionResult.Terminated.class, debugger.terminate());
            assertTrue(instance.isFaulted());
            instance.reset();
            values(instance.initialize());
            // A termination request ends the running call directly, without pausing first.
            fromOtherThread(instance, ScriptDebugger::requestTerminate);
            assertInstanceOf(ExecutionResult.Terminated.class, instance.invokeExport("spin", List.of(), LONG));
            assertTrue(instance.isFaulted());
        }
    }
}
