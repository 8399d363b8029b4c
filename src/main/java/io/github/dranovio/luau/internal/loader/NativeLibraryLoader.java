/*
 * Loads the Luau JNI library into the JVM once, either from a file named by a system property or
 * from a copy embedded in the JAR. For the embedded copy, load() reads a manifest and matches the
 * current NativePlatform against it. It then checks the library's size and SHA-256 and extracts it
 * under the temp directory, in a folder keyed by runtime version and hash. A file lock around
 * extraction lets several JVMs share one extracted copy, and writing to a temporary file before
 * moving it keeps a partly written library from being loaded. Problems with the manifest, the
 * resource or the extraction are reported as LinkageError.
 */
package io.github.dranovio.luau.internal.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

public final class NativeLibraryLoader {
    public static final String OVERRIDE_PATH_PROPERTY = "io.github.exampleuser.luau.native.path";

    private static final String MANIFEST_RESOURCE = "META-INF/luau/natives/manifest.properties";
    /**
     * Set only after System.load returns, and read and written only inside the synchronized
     * load(), so an attempt that throws leaves it false and can be retried.
     */
    private static boolean loaded;

    private NativeLibraryLoader() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }

        // A non-blank override skips the manifest, size and hash checks and loads that file
        // directly; System.load needs an absolute path, so a relative value is resolved against
        // the working directory and normalized.
        String override = System.getProperty(OVERRIDE_PATH_PROPERTY);
        if (override != null && !override.isBlank()) {
            System.load(Path.of(override).toAbsolutePath().normalize().toString());
            loaded = true;
            return;
        }

        NativePlatform platform = NativePlatform.current();
        Properties manifest = readManifest();
        String declaredPlatforms = requiredProperty(manifest, "platforms");
        // Wrapping both sides in commas matches whole entries only: with platforms
        // "linux-x86_64,macos-aarch64", the id linux-x86_64 is found in
        // ",linux-x86_64,macos-aarch64,". Spaces after the commas are not trimmed, so entries must
        // be separated by bare commas.
        if (!("," + declaredPlatforms + ",").contains("," + platform.id() + ",")) {
            throw new UnsupportedPlatformException("This JAR does not contain a native library for " + platform.id());
        }

        String fileName = requiredProperty(manifest, platform.id() + ".filename");
        long expectedSize = requiredLongProperty(manifest, platform.id() + ".size");
        String expectedSha256 = requiredProperty(manifest, platform.id() + ".sha256");
        // The manifest's file name must equal the one NativePlatform derives, because it is used
        // both to locate the resource and to name the extracted file.
        if (!fileName.equals(platform.libraryFileName())) {
            throw new LinkageError(
                    "Native manifest file name mismatch for " + platform.id()
                            + ": expected " + platform.libraryFileName() + ", found " + fileName);
        }

        String resource = "META-INF/luau/natives/" + platform.id() + "/" + fileName;
        byte[] bytes = readResource(resource);
        // The length check runs before hashing, so a truncated or oversized resource is rejected
        // without computing a digest.
        if (bytes.length != expectedSize) {
            throw new LinkageError(
                    "Embedded Luau native library size mismatch: expected "
                            + expectedSize + ", found " + bytes.length);
        }
        String actualSha256 = sha256(bytes);
        // sha256() yields lowercase hex, so the manifest value must be lowercase as well; isEqual
        // compares the arrays without stopping at the first differing byte.
        if (!MessageDigest.isEqual(
                expectedSha256.getBytes(StandardCharsets.US_ASCII),
                actualSha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new LinkageError("Embedded Luau native library failed SHA-256 verification");
        }

        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // the version stays a single path segment; for example "1.2/beta" becomes "1.2_beta".
        String version = requiredProperty(manifest, "runtimeVersion").replaceAll("[^A-Za-z0-9._-]", "_");
        Path root = Path.of(System.getProperty("java.io.tmpdir"), "exampleuser-luau");
        // Keying the folder by version and verified hash gives each distinct library build its own
        // extraction folder.
        Path directory = root.resolve(version).resolve(actualSha256);
        Path extracted = directory.resolve(fileName);
        Path lockFile = directory.resolve(fileName + ".lock");

        try {
            // The directories must exist first because the ownership probe below is created inside
            // root.
            Files.createDirectories(directory);
            // Another user could make the root in the shared temp area first and then swap the
            // library between the check and the load, so the root must have the owner of a file
            // that this process makes now.
            Path probe = Files.createTempFile(root, fileName, ".owner");
            UserPrincipal owner = Files.getOwner(probe);
            Files.delete(probe);
            if (!Files.getOwner(root, LinkOption.NOFOLLOW_LINKS).equals(owner)) {
                throw new LinkageError("The native library directory belongs to another user: " + root);
            }
            // The exclusive lock on a side file blocks until any other process extracting into the
            // same folder is done, so the check and write below run in one process at a time; the
            // lock is released before System.load.
            try (FileChannel channel = FileChannel.open(
                    lockFile,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
                    FileLock ignored = channel.lock()) {
                // A file left by an earlier run is reused when its hash matches; otherwise the
                // embedded bytes are written again.
                if (!isExpectedFile(extracted, expectedSha256)) {
                    // Writing beside the final name and then moving means the final path never
                    // holds a partly written file; the pid keeps the temporary name distinct per
                    // process.
                    Path temporary = directory.resolve(fileName + ".tmp-" + ProcessHandle.current().pid());
                    Files.write(temporary, bytes);
                    try {
                        Files.move(
                                temporary,
                                extracted,
                                StandardCopyOption.ATOMIC_MOVE,
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException ignoredAtomicMove) {
                        // Where the file system cannot move atomically, a plain replacing move is
                        // used instead.
                        Files.move(temporary, extracted, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        // After a successful move the temporary path is gone and this does
                        // nothing; after a failed move it removes the leftover.
                        Files.deleteIfExists(temporary);
                    }
                }
            }
        } catch (IOException exception) {
            throw new LinkageError("Failed to extract the embedded Luau native library", exception);
        }

        // Reached only once the file at this path has matched the expected hash or been freshly
        // written from verified bytes.
        System.load(extracted.toAbsolutePath().toString());
        loaded = true;
    }

    /**
     * Reads the manifest through this class's class loader; the LinkageError for a missing
     * resource is not an IOException, so it passes the catch unchanged.
     */
    private static Properties readManifest() {
        Properties properties = new Properties();
        try (InputStream input = NativeLibraryLoader.class
                .getClassLoader()
                .getResourceAsStream(MANIFEST_RESOURCE)) {
            if (input == null) {
                throw new LinkageError("Missing native manifest: " + MANIFEST_RESOURCE);
            }
            properties.load(input);
            return properties;
        } catch (IOException exception) {
            throw new LinkageError("Failed to read native manifest", exception);
        }
    }

    /**
     * Reads the whole resource into memory, since the size check, the hash and the later write all
     * need the full bytes.
     */
    private static byte[] readResource(String resource) {
        try (InputStream input = NativeLibraryLoader.class
                .getClassLoader()
                .getResourceAsStream(resource)) {
            if (input == null) {
                throw new LinkageError("Missing embedded native library: " + resource);
            }
            return input.readAllBytes();
        } catch (IOException exception) {
            throw new LinkageError("Failed to read embedded native library: " + resource, exception);
        }
    }

    /**
     * Absent or blank values are rejected, and surrounding whitespace is trimmed from the value
     * returned.
     */
    private static String requiredProperty(Properties properties, String name) {
        String value = properties.getProperty(name);
        if (value == null || value.isBlank()) {
            throw new LinkageError("Native manifest is missing property: " + name);
        }
        return value.trim();
    }

    private static long requiredLongProperty(Properties properties, String name) {
        String value = requiredProperty(properties, name);
        try {
            long parsed = Long.parseLong(value);
            // A negative size becomes a NumberFormatException so it shares the catch below; "-1"
            // and "abc" both produce the same "not a valid size" error.
            if (parsed < 0) {
                throw new NumberFormatException("negative value");
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new LinkageError("Native manifest property is not a valid size: " + name, exception);
        }
    }

    /**
     * Returns false for a missing path or a non-regular file without reading it; otherwise it
     * hashes the whole file and compares the hex strings.
     */
    private static boolean isExpectedFile(Path path, String expectedSha256) throws IOException {
        return Files.isRegularFile(path) && sha256(Files.readAllBytes(path)).equals(expectedSha256);
    }

    private static String sha256(byte[] value) {
        try {
            // HexFormat.of() gives lowercase hex with two characters per byte, so the result is 64
            // characters long.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError("SHA-256 is required by the Java platform", exception);
        }
    }
}
