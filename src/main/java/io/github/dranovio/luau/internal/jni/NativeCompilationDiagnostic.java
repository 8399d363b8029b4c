/*
 * Holds one typecheck diagnostic as a stage code plus UTF-8 module name and message.
 */
package io.github.dranovio.luau.internal.jni;

public record NativeCompilationDiagnostic(
    int stage,
    byte[] moduleNameUtf8,
    byte[] messageUtf8) {
  /**
   * Copies in and out so no caller shares these arrays; a null array throws NullPointerException.
   */
  public NativeCompilationDiagnostic {
    moduleNameUtf8 = moduleNameUtf8.clone();
    messageUtf8 = messageUtf8.clone();
  }

  @Override
  public byte[] moduleNameUtf8() {
    return moduleNameUtf8.clone();
  }

  @Override
  public byte[] messageUtf8() {
    return messageUtf8.clone();
  }
}
