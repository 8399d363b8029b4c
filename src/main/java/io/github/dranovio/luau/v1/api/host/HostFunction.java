package io.github.dranovio.luau.v1.api.host;

import io.github.dranovio.luau.v1.api.value.LuauValue;

import java.util.List;

/** Java implementation of a host function callable from Luau. */
@FunctionalInterface
public interface HostFunction {
    /**
     * Failures are reported by throwing the checked HostCallException.
     */
    List<LuauValue> invoke(HostCallContext context, List<LuauValue> arguments) throws HostCallException;
}
