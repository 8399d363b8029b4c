/*
 * Unchecked exception that carries only a message string.
 */
package io.github.dranovio.luau.internal.jni;

public final class NativeLuauException extends RuntimeException {
  public NativeLuauException(String message) {
    super(message);
  }
}
