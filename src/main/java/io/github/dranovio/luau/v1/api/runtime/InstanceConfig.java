/*
 * Caps one VM's memory in bytes, between 16 MiB and 1 GiB inclusive.
 */
package io.github.dranovio.luau.v1.api.runtime;

/** Isolated Luau virtual machine resource configuration. */
public record InstanceConfig(long maxMemoryBytes) {
    /**
     * The bounds below are compile-time constants, so this check works even though they are
     * declared later; 67,108,864 lies in range.
     */
    public static final InstanceConfig DEFAULT = new InstanceConfig(64L * 1024L * 1024L);
    private static final long MIN_MEMORY_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_MEMORY_BYTES = 1024L * 1024L * 1024L;

    public InstanceConfig {
        if (maxMemoryBytes < MIN_MEMORY_BYTES || maxMemoryBytes > MAX_MEMORY_BYTES) {
            throw new IllegalArgumentException("VM memory limit must be between " +
                    MIN_MEMORY_BYTES + " and " + MAX_MEMORY_BYTES + " bytes");
        }
    }
}
