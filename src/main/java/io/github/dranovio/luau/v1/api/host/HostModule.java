/*
 * Declares a module whose exports come from Java functions: a name, an interface version, a Luau
 * type declaration and a factory that builds the export table. The compact constructor stores what
 * the ModuleNames checks return, not the raw arguments.
 */
package io.github.dranovio.luau.v1.api.host;

import io.github.dranovio.luau.internal.validation.ModuleNames;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** A virtual module backed by Java functions instead of source or compiled bytecode. */
public record HostModule(
        String name,
        String interfaceVersion,
        String typeDeclaration,
        HostModuleFactory factory
) {
    public HostModule {
        name = ModuleNames.requireValid(name);
        interfaceVersion = ModuleNames.requireWellFormedUnicode(interfaceVersion, "interfaceVersion");
        // The limit counts UTF-8 bytes, not chars, so 100 characters of three bytes each (300
        // bytes) is rejected.
        if (interfaceVersion.isBlank()
                || interfaceVersion.indexOf('\0') >= 0
                || interfaceVersion.getBytes(StandardCharsets.UTF_8).length > 256) {
            throw new IllegalArgumentException("Host module interface version must be non-blank, at most 256 UTF-8 bytes, and contain no NUL");
        }
        typeDeclaration = ModuleNames.requireWellFormedUnicode(typeDeclaration, "typeDeclaration");
        if (typeDeclaration.isBlank()) {
            throw new IllegalArgumentException("Host module type declaration must not be blank");
        }
        factory = Objects.requireNonNull(factory, "factory");
    }
}
