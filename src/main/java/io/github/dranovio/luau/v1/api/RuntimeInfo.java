/*
 * Version and platform details returned by LuauRuntime.info().
 */
package io.github.dranovio.luau.v1.api;

public record RuntimeInfo(
        String runtimeVersion,
        String luauVersion,
        String luauCommit,
        int jniAbiVersion,
        String nativePlatform) {
}
