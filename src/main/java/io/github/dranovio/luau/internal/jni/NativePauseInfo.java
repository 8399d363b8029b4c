/*
 * Describes where execution paused: reason code, module, line and the captured stack frames.
 */
package io.github.dranovio.luau.internal.jni;

public record NativePauseInfo(
    int reason,
    byte[] moduleNameUtf8,
    int line,
    NativeStackFrame[] stackFrames) {
  public NativePauseInfo {
    moduleNameUtf8 = moduleNameUtf8.clone();
    // Only the array is copied; the NativeStackFrame elements are shared, and each one copies its
    // own byte arrays.
    stackFrames = stackFrames.clone();
  }

  @Override
  public byte[] moduleNameUtf8() {
    return moduleNameUtf8.clone();
  }

  @Override
  public NativeStackFrame[] stackFrames() {
    return stackFrames.clone();
  }
}
