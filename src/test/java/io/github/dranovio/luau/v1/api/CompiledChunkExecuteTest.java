/*
 * Runs compiled two-module chunks against a shared host module and checks each kind of
 * ExecutionResult. The helpers compile main and util with HOST and run them with CONTEXT under a
 * chosen budget. They then unwrap Completed values, RuntimeFailed messages, or a LimitExceeded of
 * the expected Kind. The cases cover value conversion, host errors, runtime error locations, the
 * sandbox, each budget kind, and values that cannot cross back to Java.
 */
package io.github.dranovio.luau.v1.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.dranovio.luau.v1.api.host.HostCallContext;
import io.github.dranovio.luau.v1.api.host.HostCallException;
import io.github.dranovio.luau.v1.api.host.HostModule;
import io.github.dranovio.luau.v1.api.runtime.ExecutionBudget;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult;
import io.github.dranovio.luau.v1.api.runtime.ExecutionResult.LimitExceeded.Kind;
import io.github.dranovio.luau.v1.api.value.LuauArray;
import io.github.dranovio.luau.v1.api.value.LuauBoolean;
import io.github.dranovio.luau.v1.api.value.LuauBuffer;
import io.github.dranovio.luau.v1.api.value.LuauNil;
import io.github.dranovio.luau.v1.api.value.LuauNumber;
import io.github.dranovio.luau.v1.api.value.LuauString;
import io.github.dranovio.luau.v1.api.value.LuauTable;
import io.github.dranovio.luau.v1.api.value.LuauValue;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CompiledChunkExecuteTest {
    /** A capability read by the host functions below. */
    record Prefix(String text) {
    }

    /**
     * Five host functions: greet needs the Prefix capability and records its output length, echo
     * returns its arguments, buffer returns three bytes, fail throws HostCallException and crash
     * throws another exception.
     */
    static final HostModule HOST = new HostModule("host", "1", "export type Host = {}\n", () -> Map.of(
            "greet", (context, arguments) -> {
                var text = context.require(Prefix.class).text() + ((LuauString) arguments.get(0)).value();
                context.recordOutputBytes(text.length());
                return List.of(new LuauString(text));
            },
            "echo", (context, arguments) -> arguments,
            "buffer", (context, arguments) -> List.of(new LuauBuffer(new byte[] {1, 2, 3})),
            "fail", (context, arguments) -> {
                // The script sees this as a catchable error whose message is "denied"; left
                // uncaught, it ends the run as RuntimeFailed with that message.
                throw new HostCallException("denied");
            },
            "crash", (context, arguments) -> {
                // Any other exception is reported as "Host function failed internally" and ends
                // the run even inside pcall.
                throw new IllegalStateException("bug");
            }));
    static final HostCallContext CONTEXT =
            HostCallContext.builder().put(Prefix.class, new Prefix("hi ")).build();
    /**
     * Thirty seconds and effectively no interrupt-check limit, so in the runs that use it the
     * memory ceiling is reached first.
     */
    static final ExecutionBudget LONG = new ExecutionBudget(Duration.ofSeconds(30), Long.MAX_VALUE);

    /**
     * Fails the test with the diagnostics as its message if compilation does not succeed.
     */
    static CompiledChunk chunk(String main, String util) {
        var result = LuauRuntime.getInstance().compile(
                "main", Map.of("main", main, "util", util), List.of(HOST));
        assertTrue(result.successful(), result.diagnostics().toString());
        return result.chunk().orElseThrow();
    }

    static ExecutionResult run(String main, ExecutionBudget budget) {
        return chunk(main, "return {}").execute(CONTEXT, budget);
    }

    static List<LuauValue> values(ExecutionResult result) {
        return assertInstanceOf(ExecutionResult.Completed.class, result, result.toString()).values();
    }

    static String failure(ExecutionResult result) {
        return assertInstanceOf(ExecutionResult.RuntimeFailed.class, result, result.toString()).message();
    }

    /**
     * Also checks the kind, and returns the result so that callers can read its metrics.
     */
    static ExecutionResult.LimitExceeded limit(Kind kind, ExecutionResult result) {
        var exceeded = assertInstanceOf(ExecutionResult.LimitExceeded.class, result, result.toString());
        assertEquals(kind, exceeded.kind());
        return exceeded;
    }

    @Test
    void twoModuleProgramReturnsEveryKindOfValue() {
        // Returns one value of each kind, including a boolean read from util and a buffer produced
        // by the host.
        var chunk = chunk("local util = require('util')\n"
                        + "return nil, util.flag, 1.5, 'é', {1, 2}, {a = {b = 'c'}}, require('host').buffer()",
                "local flag: boolean = true\nreturn { flag = flag }");
        assertEquals(List.of(LuauNil.INSTANCE, new LuauBoolean(true), new LuauNumber(1.5), new LuauString("é"),
                new LuauArray(List.of(new LuauNumber(1), new LuauNumber(2))),
                new LuauTable(Map.of("a", new LuauTable(Map.of("b", new LuauString("c"))))),
                new LuauBuffer(new byte[] {1, 2, 3})), values(chunk.execute()));
    }

    @Test
    void hostFunctionsReadCapabilitiesRecordOutputAndReturnValues() {
        var result = run("local host = require('host')\nlocal ok, err = pcall(host.fail)\n"
                + "return host.greet('there'), ok, err, host.echo({x = {1, 'two'}})", ExecutionBudget.DEFAULT);
        assertEquals(List.of(new LuauString("hi there"), new LuauBoolean(false), new LuauString("denied"),
                new LuauTable(Map.of("x", new LuauArray(List.of(new LuauNumber(1), new LuauString("two")))))),
                values(result));
        // fail, greet and echo each count as one host call, while require('host') adds none,
        // giving 3.
        assertEquals(3, result.metrics().hostCalls());
        // Only greet records output, and "hi there" is 8 characters.
        assertEquals(8, result.metrics().hostOutputBytes());
    }

    @Test
    void hostFailuresEndTheRun() {
        assertEquals("denied", failure(run("require('host').fail()", ExecutionBudget.DEFAULT)));
        assertEquals("Host function failed internally",
                failure(run("pcall(require('host').crash)\nreturn 1", ExecutionBudget.DEFAULT)));
        // execute without a context supplies no Prefix, so greet's context.require throws and the
        // error surfaces as an internal failure.
        var withoutCapability = chunk("return require('host').greet('x')", "return {}").execute();
        assertEquals("Host function failed internally", failure(withoutCapability));
    }

    @Test
    void runtimeErrorsNameModuleAndLine() {
        assertEquals("util:4: boom", failure(chunk("return require('util')",
                "type T = {\n    x: number,\n}\nerror('boom')").execute()));
        assertTrue(failure(chunk("local x\nreturn x + 1", "return {}").execute())
                .startsWith("main:2: attempt to perform arithmetic on a nil value"));
        // A require whose name is computed passes compilation and fails only when the script runs.
        assertEquals("main:1: module not found: nope",
                failure(chunk("local name = 'nope' return require(name)", "return {}").execute()));
    }

    @Test
    void modulesRunOnceAndTheSandboxHidesFileAndLoadFunctions() {
        // The second require returns the cached table, and the sandbox leaves load, dofile and
        // loadfile unset.
        assertEquals(List.of(new LuauBoolean(true), new LuauBoolean(true)), values(chunk(
                "return require('util') == require('util'), load == nil and dofile == nil and loadfile == nil",
                "return {}").execute()));
    }

    @Test
    void eachBudgetEndsTheRunEvenInsidePcall() {
        // pcall cannot catch a budget stop, so the run continues until the 50 ms runtime is used
        // up.
        var runtime = limit(Kind.RUNTIME, run("pcall(function() while true do end end)\nreturn 1",
                new ExecutionBudget(Duration.ofMillis(50), Long.MAX_VALUE)));
        assertTrue(runtime.metrics().interruptChecks() > 0);
        assertTrue(runtime.metrics().runtime().compareTo(Duration.ofMillis(50)) >= 0);

        var checks = limit(Kind.INTERRUPT_CHECKS, run("pcall(function() while true do end end)\nreturn 1",
                new ExecutionBudget(Duration.ofSeconds(30), 5)));
        // A budget of 5 stops at the sixth check, the one that goes over.
        assertEquals(6, checks.metrics().interruptChecks());

        var memory = limit(Kind.MEMORY, run(
                "pcall(function() local t = {} for i = 1, 1e9 do t[i] = string.rep('x', 1024) .. i end end)\n"
                        + "return 1", LONG));
        // The default memory ceiling is expected to be hit with peak usage between 60 and 64 MiB.
        assertTrue(memory.metrics().peakMemoryBytes() > 60L * 1024 * 1024);
        assertTrue(memory.metrics().peakMemoryBytes() <= 64L * 1024 * 1024);
        // A single string allocation of 1e8 bytes also goes past that ceiling.
        limit(Kind.MEMORY, run("return pcall(string.rep, 'x', 1e8)", LONG));

        // A host-call budget of 2 lets two echo calls through; the third exceeds it and is not
        // counted.
        var calls = limit(Kind.HOST_CALLS, run("for i = 1, 3 do pcall(require('host').echo, i) end\nreturn 1",
                new ExecutionBudget(Duration.ofSeconds(1), 1000, 2, 100)));
        assertEquals(2, calls.metrics().hostCalls());

        // An output budget of 5 is exceeded by greet's 8 recorded bytes, and those 8 bytes still
        // appear in the metrics.
        var output = limit(Kind.HOST_OUTPUT, run("pcall(require('host').greet, 'there')\nreturn 1",
                new ExecutionBudget(Duration.ofSeconds(1), 1000, 10, 5)));
        assertEquals(8, output.metrics().hostOutputBytes());
    }

    @Test
    void valuesThatCannotCrossEndTheRunWithValueCodec() {
        // Each script yields something the codec refuses: a function, a coroutine, a table with
        // both array and keyed entries, a non-string key, an array with a hole, a byte that is not
        // valid UTF-8, a string one byte over 512 KiB, 33 nested tables, a 10000-element array, or
        // a function passed to a host call.
        for (var script : List.of("return function() end", "return coroutine.create(print)",
                "return {1, x = 2}", "return {[true] = 1}", "return {1, nil, 3}", "return '\\xff'",
                "return string.rep('x', 512 * 1024 + 1)",
                "local t = {} for i = 1, 33 do t = {t} end return t",
                "local t = {} for i = 1, 10000 do t[i] = i end return t",
                "pcall(require('host').echo, print)\nreturn 1")) {
            limit(Kind.VALUE_CODEC, run(script, ExecutionBudget.DEFAULT));
        }
        // A string of exactly 512 KiB still crosses, and an empty table comes back as an empty
        // LuauTable.
        assertEquals(List.of(new LuauTable(Map.of()), new LuauString("x".repeat(512 * 1024))),
                values(run("return {}, string.rep('x', 512 * 1024)", ExecutionBudget.DEFAULT)));
    }

    @Test
    void closedChunkRefusesToExecute() {
        var chunk = chunk("return 1", "return {}");
        chunk.close();
        // Once the chunk is closed, execute throws instead of running.
        assertThrows(IllegalStateException.class, chunk::execute);
    }
}
