/*
 * Exercises LuauRuntime.compile and info. The cases cover compiled module names, parse and type
 * diagnostics, which modules get type checked, host module declarations, argument checks, and many
 * forms of Luau type syntax. Failing compilations are read through single, which requires exactly
 * one diagnostic.
 */
package io.github.dranovio.luau.v1.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.dranovio.luau.v1.api.compile.CompilationDiagnostic;
import io.github.dranovio.luau.v1.api.compile.CompilationResult;
import io.github.dranovio.luau.v1.api.host.HostModule;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LuauRuntimeCompileTest {
    private final LuauRuntime runtime = LuauRuntime.getInstance();

    /**
     * Declares an Api type and supplies no functions, which is enough for a require of that name
     * to resolve during compilation.
     */
    private static HostModule hostModule(String name) {
        return new HostModule(name, "1", "export type Api = { now: () -> number }\n", Map::of);
    }

    /**
     * Asserts that the result is unsuccessful with exactly one diagnostic, and returns that
     * diagnostic.
     */
    private static CompilationDiagnostic single(CompilationResult result) {
        assertEquals(false, result.successful());
        assertEquals(1, result.diagnostics().size(), result.diagnostics().toString());
        return result.diagnostics().get(0);
    }

    @Test
    void infoReportsTheBuiltLibrary() {
        var info = runtime.info();
        assertEquals("0.1.0", info.runtimeVersion());
        assertEquals(10, info.jniAbiVersion());
        assertEquals("luau-stand-in", info.luauVersion());
        assertTrue(info.luauCommit().startsWith("Lua 5.4"));
        // Only aarch64 maps to linux-aarch64; any other architecture is expected to report
        // linux-x86_64.
        assertEquals(System.getProperty("os.arch").equals("aarch64") ? "linux-aarch64" : "linux-x86_64",
                info.nativePlatform());
    }

    @Test
    void compilesAnnotatedSourceUnderItsName() {
        // compile with a name and a source stores the single module under that name.
        var result = runtime.compile("game", "local function add(a: number, b: number): number\n"
                + "    return a + b\nend\nreturn add(1, 2)\n");
        assertTrue(result.successful(), result.diagnostics().toString());
        assertEquals(Set.of("game"), result.chunk().orElseThrow().moduleNames());
        // Without a name, the single module is called main.
        assertEquals(Set.of("main"), runtime.compile("return 1").chunk().orElseThrow().moduleNames());
    }

    @Test
    void sourceThatDoesNotParseGivesOneParseDiagnosticNamingItsLine() {
        var diagnostic = single(runtime.compile("local a = 1\nlocal = 2\n"));
        assertEquals(CompilationDiagnostic.Stage.PARSE, diagnostic.stage());
        assertEquals("main", diagnostic.moduleName());
        assertTrue(diagnostic.message().startsWith("main:2:"), diagnostic.message());
    }

    @Test
    void modulesRequiringEachOtherCompileTogether() {
        var result = runtime.compile("main", Map.of(
                "main", "local util = require(\"util\")\nreturn util.twice(2)\n",
                "util", "return { twice = function(x: number): number return x * 2 end }\n"));
        assertTrue(result.successful(), result.diagnostics().toString());
        // Both modules are compiled and listed, even though util is reached only through require.
        assertEquals(Set.of("main", "util"), result.chunk().orElseThrow().moduleNames());
    }

    @Test
    void typeFindingsFailTheProgram() {
        // An unknown require is reported in the TYPE stage rather than at run time.
        var unknown = single(runtime.compile("main", Map.of("main", "return require 'missing'")));
        assertEquals(CompilationDiagnostic.Stage.TYPE, unknown.stage());
        assertEquals("Unknown require: missing", unknown.message());

        // The mismatch is attributed to util, the module where it occurs.
        var mismatch = single(runtime.compile("main", Map.of(
                "main", "return require('util')", "util", "local n: number = \"x\"\nreturn n")));
        assertEquals(CompilationDiagnostic.Stage.TYPE, mismatch.stage());
        assertEquals("util", mismatch.moduleName());
        assertEquals("Type 'string' could not be converted into 'number'", mismatch.message());
    }

    @Test
    void onlyModulesReachedFromTheRootAreTypeChecked() {
        // unused is never required from main, so its bad annotation and missing require go
        // unreported.
        var result = runtime.compile("main", Map.of(
                "main", "return 1", "unused", "local flag: boolean = 0\nreturn require('missing')"));
        assertTrue(result.successful(), result.diagnostics().toString());
    }

    @Test
    void hostModuleIsKnownThroughItsDeclaration() {
        // The host module satisfies require('clock') through its declaration and is listed among
        // the host module names.
        var result = runtime.compile("main", Map.of("main", "local clock = require('clock')\nreturn clock"),
                List.of(hostModule("clock")));
        assertTrue(result.successful(), result.diagnostics().toString());
        assertEquals(Set.of("clock"), result.chunk().orElseThrow().hostModuleNames());
    }

    @Test
    void argumentChecksThrowAsWritten() {
        // In order: no sources, a root missing from the sources, a host module whose name clashes
        // with a script module, and a blank name.
        assertThrows(IllegalArgumentException.class, () -> runtime.compile("main", Map.of()));
        assertThrows(IllegalArgumentException.class, () -> runtime.compile("main", Map.of("other", "return 1")));
        assertThrows(IllegalArgumentException.class,
                () -> runtime.compile("main", Map.of("main", "return 1"), List.of(hostModule("main"))));
        assertThrows(IllegalArgumentException.class, () -> runtime.compile(" ", "return 1"));
    }

    /**
     * Each line uses one annotation form, and after return 1 is appended the source must compile
     * successfully.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "local a: number, b: string? = 1, nil",
        "local t: { [string]: number } = {}",
        "local list: Array<Map<string, number>> = {}",
        "local f: (number, string) -> boolean = nil",
        "local g: typeof(print) = print",
        "local u: number | string & Tag = 1",
        "local k: \"on\" | \"off\" | true | false | nil = \"on\"",
        "local m: mod.Type<T> = nil",
        "for i: number = 1, 2 do end",
        "for key: string, value: any in pairs({}) do end",
        "local function f<T, U...>(x: T, ...: U...): (T, ...U) return x, ... end",
        "local h = function(x: number): ...number return x end",
        "type Point = { x: number, y: number }",
        "export type Pair<K, V> = { key: K, value: V }",
        "local v = (1 :: any) :: number",
        "local obj = {} function obj:method(n: number): number return n end",
        "local s = type(1) == 'number'",
    })
    void typeSyntaxIsRemoved(String source) {
        var result = runtime.compile(source + "\nreturn 1");
        assertTrue(result.successful(), source + " " + result.diagnostics());
    }
}
