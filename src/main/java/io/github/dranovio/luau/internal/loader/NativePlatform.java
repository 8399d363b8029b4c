/*
 * Maps the JVM's os.name and os.arch properties to a platform id such as "linux-aarch64" and the
 * library file name for that operating system, which NativeLibraryLoader uses to pick manifest
 * entries and resources.
 */
package io.github.dranovio.luau.internal.loader;

import java.util.Locale;

public record NativePlatform(String id, String libraryFileName) {
    public static NativePlatform current() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Substring checks run in order linux, windows, then mac or darwin; "Mac OS X" lowercases
        // to "mac os x" and maps to macos.
        String operatingSystem = name.contains("linux")
                ? "linux"
                : name.contains("windows")
                        ? "windows"
                        : name.contains("mac") || name.contains("darwin")
                                ? "macos"
                                : null;
        if (operatingSystem == null) {
            throw new UnsupportedPlatformException("Unsupported operating system: " + System.getProperty("os.name"));
        }

        String rawArchitecture = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Only the listed spellings are accepted: amd64 and x86_64 both become x86_64, and aarch64
        // and arm64 both become aarch64.
        String architecture = switch (rawArchitecture) {
            case "amd64", "x86_64" -> "x86_64";
            case "aarch64", "arm64" -> "aarch64";
            default -> null;
        };
        if (architecture == null) {
            throw new UnsupportedPlatformException("Unsupported architecture: " + System.getProperty("os.arch"));
        }
        if (operatingSystem.equals("windows") && architecture.equals("aarch64")) {
            throw new UnsupportedPlatformException("Windows ARM64 is not currently supported");
        }

        String fileName = switch (operatingSystem) {
            case "windows" -> "luau_jni.dll";
            case "macos" -> "libluau_jni.dylib";
            // Only linux reaches the default branch, because the other two operating systems are
            // matched above.
            default -> "libluau_jni.so";
        };
        // For example, windows on amd64 gives id windows-x86_64 and file luau_jni.dll.
        return new NativePlatform(operatingSystem + "-" + architecture, fileName);
    }
}
