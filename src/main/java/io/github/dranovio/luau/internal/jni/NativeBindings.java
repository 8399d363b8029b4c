/*
 * Declares every native entry point of the Luau runtime library and checks the library's ABI
 * before any of them can be used. The static initializer loads the library and compares its ABI
 * version with EXPECTED_ABI_VERSION. Text crosses the boundary as UTF-8 byte arrays. Values cross
 * as NativeValue trees, and results come back as NativeExecutionResult records. createInstance
 * returns a long handle, and the instance methods take that handle as nativeHandle up to
 * closeInstance.
 */
package io.github.dranovio.luau.internal.jni;

import io.github.dranovio.luau.internal.loader.NativeLibraryLoader;
import io.github.dranovio.luau.v1.api.host.HostCallContext;

public final class NativeBindings {
  /**
   * The static initializer compares the number that the loaded library reports through abiVersion
   * against this value.
   */
  public static final int EXPECTED_ABI_VERSION = 10;

  static {
    // The library must be loaded before abiVersion is called, because a native method has no
    // implementation until its library is loaded.
    NativeLibraryLoader.load();
    var actualAbiVersion = abiVersion();
    // Throwing LinkageError from the static initializer makes class initialization fail. Under JVM
    // rules, later uses of NativeBindings then fail with NoClassDefFoundError instead of calling
    // into a mismatched library.
    if (actualAbiVersion != EXPECTED_ABI_VERSION) {
      throw new LinkageError(
          "Luau JNI ABI mismatch: expected " + EXPECTED_ABI_VERSION + ", found " + actualAbiVersion);
    }
  }

  /**
   * Holds only static natives, so it is never instantiated.
   */
  private NativeBindings() {}

  public static native int abiVersion();

  public static native String luauVersion();

  public static native String luauCommit();

  public static native String runtimeVersion();

  /**
   * Both source and module name are passed as raw UTF-8 bytes, not Java strings.
   */
  public static native byte[] compile(byte[] sourceUtf8, byte[] moduleNameUtf8);

  /**
   * The module names and sources arrive as two separate arrays of UTF-8 byte arrays, not as a map.
   */
  public static native NativeCompilationDiagnostic[] typecheckModules(
      byte[] rootModuleNameUtf8,
      byte[][] logicalModuleNamesUtf8,
      byte[][] sourceCodesUtf8);

  /**
   * One-shot run that takes every limit per call and needs no handle. It gets the root module's
   * name and every module's name and bytecode, the root included.
   */
  public static native NativeExecutionResult execute(
      byte[] rootModuleNameUtf8,
      byte[][] moduleNamesUtf8,
      byte[][] bytecodes,
      NativeHostRegistry hostRegistry,
      HostCallContext hostContext,
      long timeLimitNanos,
      long maxInterruptChecks,
      long maxHostCalls,
      long hostOutputLimitBytes,
      long memoryLimitBytes);

  /**
   * The returned long is the nativeHandle that the instance methods below accept. Only the memory
   * limit is given here; time and output limits come with each later call.
   */
  public static native long createInstance(
      byte[] rootModuleNameUtf8,
      byte[][] moduleNamesUtf8,
      byte[][] bytecodes,
      NativeHostRegistry hostRegistry,
      long memoryLimitBytes);

  public static native NativeExecutionResult executeInstance(
      long nativeHandle,
      HostCallContext hostContext,
      long timeLimitNanos,
      long maxInterruptChecks,
      long maxHostCalls,
      long hostOutputLimitBytes);

  public static native NativeExecutionResult initializeInstance(
      long nativeHandle,
      HostCallContext hostContext,
      long timeLimitNanos,
      long maxInterruptChecks,
      long maxHostCalls,
      long hostOutputLimitBytes);

  public static native NativeExecutionResult invokeExport(
      long nativeHandle,
      byte[] exportNameUtf8,
      NativeValue[] nativeArguments,
      HostCallContext hostContext,
      long timeLimitNanos,
      long maxInterruptChecks,
      long maxHostCalls,
      long hostOutputLimitBytes);

  public static native int setBreakpoint(
      long nativeHandle,
      byte[] moduleNameUtf8,
      int line,
      boolean enabled);

  public static native void requestPauseInstance(long nativeHandle);

  public static native void requestTerminateInstance(long nativeHandle);

  public static native NativeExecutionResult resumeInstance(
      long nativeHandle,
      HostCallContext hostContext,
      int controlAction);

  public static native NativeExecutionResult terminatePausedInstance(long nativeHandle);

  public static native void closeInstance(long nativeHandle);
}
