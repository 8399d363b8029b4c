/*
 * Checks a Luau program given as named source modules plus host modules, type-checks it natively,
 * then compiles each source module to bytecode. All compile overloads end in the four-argument
 * form, which checks limits, sorts modules by name, encodes them as UTF-8 arrays, and runs the
 * type checker over sources and host declarations together. Only when that reports no diagnostics
 * are the sources compiled one by one. Native failures come back as a failure result with
 * diagnostics, while bad arguments throw IllegalArgumentException.
 */
package io.github.dranovio.luau.v1.api;

import io.github.dranovio.luau.internal.jni.NativeBindings;
import io.github.dranovio.luau.internal.jni.NativeCompilationDiagnostic;
import io.github.dranovio.luau.internal.jni.NativeLuauException;
import io.github.dranovio.luau.internal.loader.NativePlatform;
import io.github.dranovio.luau.internal.validation.ModuleNames;
import io.github.dranovio.luau.v1.api.compile.CompilationDiagnostic;
import io.github.dranovio.luau.v1.api.compile.CompilationResult;
import io.github.dranovio.luau.v1.api.host.HostModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public final class LuauRuntime {
    /**
     * Caps source plus host modules, counted before duplicate host modules are rejected.
     */
    private static final int MAX_MODULES = 64;
    /**
     * Measured in UTF-8 bytes, not characters: a source of 400,000 three-byte characters is
     * 1,200,000 bytes and is rejected.
     */
    private static final int MAX_SOURCE_BYTES = 1_048_576;
    /**
     * Covers sources and host declarations together, so four modules of exactly 1,048,576 bytes
     * fit (4,194,304) but one byte more anywhere does not.
     */
    private static final int MAX_TOTAL_SOURCE_BYTES = 4 * 1_048_576;
    private static final LuauRuntime INSTANCE = new LuauRuntime();

    private LuauRuntime() {
    }

    public static LuauRuntime getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new record on every call from the native version queries and the detected platform
     * id.
     */
    public RuntimeInfo info() {
        return new RuntimeInfo(
                NativeBindings.runtimeVersion(),
                NativeBindings.luauVersion(),
                NativeBindings.luauCommit(),
                NativeBindings.abiVersion(),
                NativePlatform.current().id());
    }

    public CompilationResult compile(String source) {
        return compile("main", source);
    }

    /**
     * The name is validated before it becomes the single module and its own root.
     */
    public CompilationResult compile(String chunkName, String source) {
        ModuleNames.requireValid(chunkName);
        Objects.requireNonNull(source, "source");
        return compile(chunkName, Map.of(chunkName, source));
    }

    public CompilationResult compile(String rootModuleName, Map<String, String> sources) {
        return compile(rootModuleName, sources, List.of());
    }

    /**
     * All validation happens before any native call, so a rejected argument never reaches native
     * code.
     */
    public CompilationResult compile(
            String rootModuleName,
            Map<String, String> sources,
            List<HostModule> hostModules) {
        ModuleNames.requireValid(rootModuleName);
        Objects.requireNonNull(sources, "sources");
        Objects.requireNonNull(hostModules, "hostModules");
        if (sources.isEmpty()) {
            throw new IllegalArgumentException("At least one source module is required");
        }
        // Counts list entries, so a duplicated host module counts twice here before the duplicate
        // check rejects it.
        if (sources.size() + hostModules.size() > MAX_MODULES) {
            throw new IllegalArgumentException(
                    "Program exceeds the " + MAX_MODULES + " total module limit");
        }

        // Sorting by name fixes the order of the arrays passed to native code, whatever the
        // iteration order of the caller's map.
        var sortedSources = new TreeMap<String, String>();
        var totalSourceBytes = 0;
        for (var entry : sources.entrySet()) {
            var moduleName = Objects.requireNonNull(entry.getKey(), "module name");
            var source = Objects.requireNonNull(entry.getValue(), "source");
            ModuleNames.requireValid(moduleName);
            ModuleNames.requireWellFormedUnicode(source, "source for module " + moduleName);
            var sourceUtf8 = source.getBytes(StandardCharsets.UTF_8);
            if (sourceUtf8.length > MAX_SOURCE_BYTES) {
                throw new IllegalArgumentException(
                        "Source module " + moduleName + " exceeds the " + MAX_SOURCE_BYTES
                                + " byte limit");
            }
            // Written as a subtraction so the total cannot overflow int: with 3,670,016 bytes so
            // far and a 600,000-byte module, the bound is 4,194,304 - 600,000 = 3,594,304, which
            // is exceeded, so the module is rejected.
            if (totalSourceBytes > MAX_TOTAL_SOURCE_BYTES - sourceUtf8.length) {
                throw new IllegalArgumentException(
                        "Program exceeds the " + MAX_TOTAL_SOURCE_BYTES
                                + " total source byte limit");
            }
            totalSourceBytes += sourceUtf8.length;
            sortedSources.put(moduleName, source);
        }
        // The root must be a source module; a host module name here is rejected.
        if (!sortedSources.containsKey(rootModuleName)) {
            throw new IllegalArgumentException(
                    "Root module is not present in the source set: " + rootModuleName);
        }

        var sortedHostModules = new TreeMap<String, HostModule>();
        for (var module : hostModules) {
            Objects.requireNonNull(module, "hostModule");
            // Keeping host and source names apart also stops the merged type-check map from
            // replacing a source with a declaration.
            if (sortedSources.containsKey(module.name())) {
                throw new IllegalArgumentException(
                        "Source and host modules use the same name: " + module.name());
            }
            if (sortedHostModules.putIfAbsent(module.name(), module) != null) {
                throw new IllegalArgumentException("Duplicate host module: " + module.name());
            }
            // Declarations use the same per-module and total byte budgets as sources, though they
            // are never compiled.
            var declarationUtf8 = module.typeDeclaration().getBytes(StandardCharsets.UTF_8);
            if (declarationUtf8.length > MAX_SOURCE_BYTES) {
                throw new IllegalArgumentException(
                        "Host module declaration " + module.name() + " exceeds the "
                                + MAX_SOURCE_BYTES + " byte limit");
            }
            if (totalSourceBytes > MAX_TOTAL_SOURCE_BYTES - declarationUtf8.length) {
                throw new IllegalArgumentException(
                        "Program exceeds the " + MAX_TOTAL_SOURCE_BYTES
                                + " total source byte limit");
            }
            totalSourceBytes += declarationUtf8.length;
        }

        // Only sources are compiled; moduleNamesUtf8[i] and sourcesUtf8[i] describe the same
        // module, and the bytecode array keeps that index pairing.
        var rootNameUtf8 = rootModuleName.getBytes(StandardCharsets.UTF_8);
        var moduleNamesUtf8 = new byte[sortedSources.size()][];
        var sourcesUtf8 = new byte[sortedSources.size()][];
        var index = 0;
        for (var entry : sortedSources.entrySet()) {
            moduleNamesUtf8[index] = entry.getKey().getBytes(StandardCharsets.UTF_8);
            sourcesUtf8[index] = entry.getValue().getBytes(StandardCharsets.UTF_8);
            ++index;
        }

        // With sources a and c and host module b, the type checker receives a, b, c in that order.
        var typecheckSources = new TreeMap<String, String>(sortedSources);
        sortedHostModules.forEach((name, hostModule) ->
                typecheckSources.put(name, hostModule.typeDeclaration()));
        var typecheckNamesUtf8 = new byte[typecheckSources.size()][];
        var typecheckSourcesUtf8 = new byte[typecheckSources.size()][];
        index = 0;
        for (var entry : typecheckSources.entrySet()) {
            typecheckNamesUtf8[index] = entry.getKey().getBytes(StandardCharsets.UTF_8);
            typecheckSourcesUtf8[index] = entry.getValue().getBytes(StandardCharsets.UTF_8);
            ++index;
        }

        try {
            var nativeDiagnostics = NativeBindings.typecheckModules(
                    rootNameUtf8, typecheckNamesUtf8, typecheckSourcesUtf8);
            if (nativeDiagnostics.length > 0) {
                return CompilationResult.failure(Arrays.stream(nativeDiagnostics)
                        .map(LuauRuntime::decodeDiagnostic)
                        .toList());
            }

            var bytecodes = new byte[sourcesUtf8.length][];
            for (index = 0; index < sourcesUtf8.length; ++index) {
                // The first module that fails ends the loop, so the result names only that module
                // and later modules are not compiled.
                try {
                    bytecodes[index] = NativeBindings.compile(
                            sourcesUtf8[index], moduleNamesUtf8[index]);
                } catch (NativeLuauException exception) {
                    var moduleName = new String(moduleNamesUtf8[index], StandardCharsets.UTF_8);
                    return CompilationResult.failure(List.of(
                            CompilationDiagnostic.compileError(
                                    moduleName,
                                    exception.getMessage())));
                }
            }
            return CompilationResult.success(
                    new CompiledChunk(
                            this,
                            rootModuleName,
                            moduleNamesUtf8,
                            bytecodes,
                            new ArrayList<>(sortedHostModules.values())));
        } catch (NativeLuauException exception) {
            // Reached when type checking itself throws; the error goes to the root module because
            // no other module is identified.
            return CompilationResult.failure(List.of(
                    CompilationDiagnostic.compileError(rootModuleName, exception.getMessage())));
        }
    }

    /**
     * Stage 0 becomes a parse error and stage 1 a type error; any other value throws LinkageError
     * instead of giving a diagnostic.
     */
    private static CompilationDiagnostic decodeDiagnostic(NativeCompilationDiagnostic diagnostic) {
        var moduleName = new String(diagnostic.moduleNameUtf8(), StandardCharsets.UTF_8);
        var message = new String(diagnostic.messageUtf8(), StandardCharsets.UTF_8);
        return switch (diagnostic.stage()) {
            case 0 -> CompilationDiagnostic.parseError(moduleName, message);
            case 1 -> CompilationDiagnostic.typeError(moduleName, message);
            default -> throw new LinkageError(
                    "Unknown native compilation diagnostic stage: " + diagnostic.stage());
        };
    }
}
