/*
 * Covers the ScriptInstance life cycle: create an instance from a compiled chunk, initialize it by
 * running the root, then invoke its exported functions. It uses the helpers shared from
 * CompiledChunkExecuteTest. The checks cover state kept between calls, plain execute before
 * initialization, faulting and reset, per-instance memory limits, host budgets, owner-thread
 * checks and closing.
 */
package io.github.dranovio.luau.v1.api;

import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.CONTEXT;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.HOST;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.LONG;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.failure;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.limit;
import static io.github.dranovio.luau.v1.api.CompiledChunkExecuteTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.dranovio.luau.v1.api.runtime.ExecutionBudget;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult.LimitExceeded.Kind;
import io.github.dranovio.luau.v1.api.runtime.InstanceConfig;
import io.github.dranovio.luau.v1.api.value.LuauArray;
import io.github.dranovio.luau.v1.api.value.LuauBuffer;
import io.github.dranovio.luau.v1.api.value.LuauNumber;
import io.github.dranovio.luau.v1.api.value.LuauString;
import io.github.dranovio.luau.v1.api.value.LuauTable;
import io.github.dranovio.luau.v1.api.value.LuauValue;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class ScriptInstanceTest {
    /**
     * count is module state that bump changes, greet goes through the host module, and grow
     * allocates until a memory limit stops it.
     */
    static final String EXPORTS = """
            local util = require("util")
            local count = 0
            local M = {}
            function M.add(a: number, b: number): number
                return a + b
            end
            function M.same(...)
                return ...
            end
            function M.bump(): number
                count = count + 1
                return count
            end
            function M.greet(name: string): string
                return require("host").greet(name)
            end
            function M.grow()
                local t = {}
                for i = 1, 1e9 do t[i] = string.rep("x", 1024) .. i end
            end
            return M
            """;

    /**
     * Compiles main with an empty util module and HOST, then creates an uninitialized instance
     * with the given config.
     */
    static ScriptInstance instance(String main, InstanceConfig config) {
        var result = LuauRuntime.getInstance().compile(
                "main", Map.of("main", main, "util", "return {}"), List.of(HOST));
        assertTrue(result.successful(), result.diagnostics().toString());
        return result.chunk().orElseThrow().createInstance(config);
    }

    static ScriptInstance initialized() {
        var instance = instance(EXPORTS, InstanceConfig.DEFAULT);
        // Initialization completes with no values, even though the root returns M.
        assertEquals(List.of(), values(instance.initialize()));
        return instance;
    }

    @Test
    void initializedInstanceInvokesExports() {
        try (var instance = initialized()) {
            assertEquals(List.of(new LuauNumber(5)),
                    values(instance.invokeExport("add", List.of(new LuauNumber(2), new LuauNumber(3)))));
            // An array, a nested table and a buffer all come back equal after passing through
            // same.
            List<LuauValue> arguments = List.of(
                    new LuauArray(List.of(new LuauString("a"), new LuauNumber(1))),
                    new LuauTable(Map.of("k", new LuauTable(Map.of("n", new LuauNumber(2))))),
                    new LuauBuffer(new byte[] {9, 8, 7}));
            assertEquals(arguments, values(instance.invokeExport("same", arguments)));
        }
    }

    @Test
    void exportsKeepStateBetweenCalls() {
        try (var instance = initialized()) {
            // The second call sees the count left by the first.
            assertEquals(List.of(new LuauNumber(1)), values(instance.invokeExport("bump", List.of())));
            assertEquals(List.of(new LuauNumber(2)), values(instance.invokeExport("bump", List.of())));
        }
    }

    @Test
    void executeRunsTheRootUntilTheInstanceIsInitialized() {
        // Before initialization, execute reruns the root, and the global counter persists between
        // runs, giving 1 and then 2.
        try (var instance = instance("counter = (counter or 0) + 1\nreturn counter", InstanceConfig.DEFAULT)) {
            assertEquals(List.of(new LuauNumber(1)), values(instance.execute()));
            assertEquals(List.of(new LuauNumber(2)), values(instance.execute()));
        }
        try (var instance = initialized()) {
            // Once the instance is initialized, execute is refused.
            assertThrows(IllegalStateException.class, instance::execute);
        }
    }

    @Test
    void failedCallFaultsTheInstanceUntilReset() {
        try (var instance = initialized()) {
            // Calling a name that is not a function fails the call and faults the instance.
            assertEquals("Export is not a function: missing", failure(instance.invokeExport("missing", List.of())));
            assertTrue(instance.isFaulted());
            // A faulted instance refuses further calls until it is reset.
            assertThrows(IllegalStateException.class, () -> instance.invokeExport("add", List.of()));
            instance.reset();
            assertFalse(instance.isFaulted());
            // After a reset the instance must be initialized again, which rebuilds module state,
            // so bump restarts at 1.
            assertEquals(List.of(), values(instance.initialize()));
            assertEquals(List.of(new LuauNumber(1)), values(instance.invokeExport("bump", List.of())));
        }
    }

    @Test
    void rootThatReturnsNoTableCannotInitialize() {
        // A root that returns 1 instead of a table fails initialize and faults the instance.
        try (var instance = instance("return 1", InstanceConfig.DEFAULT)) {
            failure(instance.initialize());
            assertTrue(instance.isFaulted());
        }
    }

    @Test
    void instanceHonoursItsMemoryLimitBudgetAndHostModules() {
        // A 16 MiB config caps this instance's memory, so grow stops with peak usage at or below
        // 16 MiB.
        try (var instance = instance(EXPORTS, new InstanceConfig(16L * 1024 * 1024))) {
            values(instance.initialize());
            // CONTEXT supplies the "hi " prefix that greet needs.
            assertEquals(List.of(new LuauString("hi you")),
                    values(instance.invokeExport("greet", List.of(new LuauString("you")), CONTEXT)));
            var memory = limit(Kind.MEMORY, instance.invokeExport("grow", List.of(), LONG));
            assertTrue(memory.metrics().peakMemoryBytes() <= 16L * 1024 * 1024);
        }
        try (var instance = initialized()) {
            // With a host-call budget of 0, the very first host call exceeds it.
            limit(Kind.HOST_CALLS, instance.invokeExport("greet", List.of(new LuauString("you")), CONTEXT,
                    new ExecutionBudget(java.time.Duration.ofSeconds(1), 1000, 0, 100)));
        }
    }

    @Test
    void closedInstanceAndOtherThreadsAreRefused() throws Exception {
        var instance = initialized();
        // The instance was created on the test thread, so a call from a pool thread is refused
        // with a message naming the owner thread.
        var fromOtherThread = CompletableFuture.supplyAsync(() -> assertThrows(IllegalStateException.class,
                () -> instance.invokeExport("bump", List.of()))).get();
        assertTrue(fromOtherThread.getMessage().contains("owner thread"));
        instance.close();
        // A second close is allowed; after closing, calls, reset and isFaulted all throw.
        instance.close();
        assertThrows(IllegalStateException.class, () -> instance.invokeExport("bump", List.of()));
        assertThrows(IllegalStateException.class, instance::reset);
        assertThrows(IllegalStateException.class, instance::isFaulted);
    }

}
