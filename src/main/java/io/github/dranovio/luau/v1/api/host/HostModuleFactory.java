package io.github.dranovio.luau.v1.api.host;

import java.util.Map;

/** Creates the export table of a host module. */
@FunctionalInterface
public interface HostModuleFactory {
    /**
     * Keys are export names; each value is the function exported under that name.
     */
    Map<String, HostFunction> createExports();
}
