/*
 * One node of a value tree sent across the native boundary. The int kind selects which of the
 * other fields matter.
 */
package io.github.dranovio.luau.internal.jni;

public record NativeValue(
    int kind,
    boolean booleanValue,
    double numberValue,
    byte[] bytes,
    NativeValue[] elements,
    byte[][] keysUtf8) {
  /**
   * Each array field may be null and stays null; the ones present are copied so the record cannot
   * be changed afterwards.
   */
  public NativeValue {
    bytes = bytes == null ? null : bytes.clone();
    elements = elements == null ? null : elements.clone();
    keysUtf8 = deepClone(keysUtf8);
  }

  @Override
  public byte[] bytes() {
    return bytes == null ? null : bytes.clone();
  }

  @Override
  public NativeValue[] elements() {
    return elements == null ? null : elements.clone();
  }

  @Override
  public byte[][] keysUtf8() {
    return deepClone(keysUtf8);
  }

  /**
   * Copies the outer array and each inner key array, so changing a returned key cannot reach the
   * record. Null entries stay null.
   */
  private static byte[][] deepClone(byte[][] value) {
    if (value == null) {
      return null;
    }
    byte[][] result = value.clone();
    for (int index = 0; index < result.length; index++) {
      result[index] = result[index] == null ? null : result[index].clone();
    }
    return result;
  }
}
