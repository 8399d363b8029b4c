/*
 * One stack frame as UTF-8 module and function names plus a line number.
 */
package io.github.dranovio.luau.internal.jni;

public record NativeStackFrame(byte[] moduleNameUtf8, byte[] functionNameUtf8, int line) {
  /**
   * Null names throw NullPointerException here; the clones keep every frame unchanged after
   * construction.
   */
  public NativeStackFrame {
    moduleNameUtf8 = moduleNameUtf8.clone();
    functionNameUtf8 = functionNameUtf8.clone();
  }

  @Override
  public byte[] moduleNameUtf8() {
    return moduleNameUtf8.clone();
  }

  @Override
  public byte[] functionNameUtf8() {
    return functionNameUtf8.clone();
  }
}
