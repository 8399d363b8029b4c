/*
 * Converts between LuauValue trees and NativeValue trees in both directions, walking each tree
 * recursively. Every top-level call creates one Budget that the whole walk shares, so the depth,
 * node and byte limits cover all values in the list together. Any limit breach, unknown kind,
 * invalid UTF-8 or duplicate table key throws IllegalArgumentException. NativeHostRegistry.invoke
 * turns that exception into its value-limit failure status. Null arrays or elements throw
 * NullPointerException instead.
 */
package io.github.dranovio.luau.internal.jni;

import io.github.dranovio.luau.v1.api.value.LuauArray;
import io.github.dranovio.luau.v1.api.value.LuauBoolean;
import io.github.dranovio.luau.v1.api.value.LuauBuffer;
import io.github.dranovio.luau.v1.api.value.LuauNil;
import io.github.dranovio.luau.v1.api.value.LuauNumber;
import io.github.dranovio.luau.v1.api.value.LuauString;
import io.github.dranovio.luau.v1.api.value.LuauTable;
import io.github.dranovio.luau.v1.api.value.LuauValue;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public final class NativeValueCodec {
  /**
   * These kind codes are the integers stored in NativeValue.kind; both directions must use the
   * same numbering.
   */
  private static final int NIL = 0;
  private static final int BOOLEAN = 1;
  private static final int NUMBER = 2;
  private static final int STRING = 3;
  private static final int BUFFER = 4;
  private static final int ARRAY = 5;
  private static final int TABLE = 6;

  /**
   * Depth counts from 0 at each top-level value, so levels 0 through 32 are accepted.
   */
  private static final int MAX_DEPTH = 32;
  private static final int MAX_NODES = 10_000;
  private static final int MAX_STRING_BYTES = 512 * 1024;
  private static final int MAX_BUFFER_BYTES = 1024 * 1024;
  /**
   * This total equals the buffer limit, so any string bytes reduce the room left for buffers.
   */
  private static final int MAX_TOTAL_BYTES = 1024 * 1024;

  private NativeValueCodec() {}

  /**
   * Each top-level value starts at depth 0, but all of them draw on the same Budget. For example,
   * two arguments of 6,000 nodes each fail at the 10,001st node overall.
   */
  public static List<LuauValue> fromNativeValues(NativeValue[] values) {
    var budget = new Budget();
    return Arrays.stream(values).map(value -> fromNativeValue(value, budget, 0)).toList();
  }

  public static NativeValue[] toNativeValues(List<LuauValue> values) {
    var budget = new Budget();
    return values.stream().map(value -> toNativeValue(value, budget, 0)).toArray(NativeValue[]::new);
  }

  /**
   * Returns a LuauValue for each kind code. Containers recurse with depth + 1 and charge the same
   * Budget as their parent.
   */
  private static LuauValue fromNativeValue(NativeValue value, Budget budget, int depth) {
    // Visiting before the switch counts every node, containers included. An empty array therefore
    // still costs one node.
    budget.visit(depth);
    return switch (value.kind()) {
      case NIL -> LuauNil.INSTANCE;
      case BOOLEAN -> new LuauBoolean(value.booleanValue());
      case NUMBER -> new LuauNumber(value.numberValue());
      case STRING -> {
        var bytes = Objects.requireNonNull(value.bytes(), "Native string bytes");
        // Bytes are charged before decoding, so an oversized string fails on its size before
        // any UTF-8 work is done.
        budget.addStringBytes(bytes.length);
        yield new LuauString(decodeUtf8(bytes, "Native Luau string"));
      }
      case BUFFER -> {
        var bytes = Objects.requireNonNull(value.bytes(), "Native buffer bytes");
        budget.addBufferBytes(bytes.length);
        yield new LuauBuffer(bytes);
      }
      case ARRAY ->
          new LuauArray(
              Arrays.stream(Objects.requireNonNull(value.elements(), "Native array elements"))
                  .map(element -> fromNativeValue(element, budget, depth + 1))
                  .toList());
      case TABLE -> {
        var keysUtf8 = Objects.requireNonNull(value.keysUtf8(), "Native table UTF-8 keys");
        var elements = Objects.requireNonNull(value.elements(), "Native table elements");
        // Keys and elements are paired by index, so the two lengths must match.
        if (keysUtf8.length != elements.length) {
          throw new IllegalArgumentException("Native table key/value length mismatch");
        }
        var values = new LinkedHashMap<String, LuauValue>();
        for (int index = 0; index < keysUtf8.length; index++) {
          var keyBytes = Objects.requireNonNull(keysUtf8[index], "Native table UTF-8 key");
          // Key bytes count toward the string limit just like string values.
          budget.addStringBytes(keyBytes.length);
          var key = decodeUtf8(keyBytes, "Native Luau table key");
          // The element is converted and charged before the duplicate check, so a repeated key
          // has already used part of the budget when the exception is thrown.
          if (values.put(key, fromNativeValue(elements[index], budget, depth + 1)) != null) {
            throw new IllegalArgumentException("Duplicate native table key: " + key);
          }
        }
        yield new LuauTable(values);
      }
      // Any code outside 0 to 6 is rejected instead of being mapped to nil.
      default -> throw new IllegalArgumentException("Unknown native Luau value kind: " + value.kind());
    };
  }

  /**
   * This is the reverse of fromNativeValue and charges the budget the same way. A value that is
   * not one of the seven handled types throws instead of being skipped.
   */
  private static NativeValue toNativeValue(LuauValue value, Budget budget, int depth) {
    Objects.requireNonNull(value, "value");
    budget.visit(depth);
    if (value instanceof LuauNil) {
      // Fields that a kind does not use are set to false, 0.0 or null, so each kind has one fixed
      // shape.
      return new NativeValue(NIL, false, 0.0d, null, null, null);
    }
    if (value instanceof LuauBoolean boolValue) {
      return new NativeValue(BOOLEAN, boolValue.value(), 0.0d, null, null, null);
    }
    if (value instanceof LuauNumber numberValue) {
      return new NativeValue(NUMBER, false, numberValue.value(), null, null, null);
    }
    if (value instanceof LuauString stringValue) {
      // The charge is the UTF-8 encoded length, not the Java character count. For example, "é" is
      // one char but costs 2 bytes.
      var bytes = stringValue.value().getBytes(StandardCharsets.UTF_8);
      budget.addStringBytes(bytes.length);
      return new NativeValue(STRING, false, 0.0d, bytes, null, null);
    }
    if (value instanceof LuauBuffer bufferValue) {
      // NativeValue's constructor clones this array, so the record never shares it with the buffer
      // value.
      var bytes = bufferValue.value();
      budget.addBufferBytes(bytes.length);
      return new NativeValue(BUFFER, false, 0.0d, bytes, null, null);
    }
    if (value instanceof LuauArray arrayValue) {
      var elements =
          arrayValue.values().stream()
              .map(element -> toNativeValue(element, budget, depth + 1))
              .toArray(NativeValue[]::new);
      return new NativeValue(ARRAY, false, 0.0d, null, elements, null);
    }
    if (value instanceof LuauTable tableValue) {
      // Both arrays are sized from the table's entry count and filled in its iteration order, so
      // keysUtf8[i] pairs with elements[i].
      var keysUtf8 = new byte[tableValue.values().size()][];
      var elements = new NativeValue[keysUtf8.length];
      int index = 0;
      for (var entry : tableValue.values().entrySet()) {
        keysUtf8[index] = entry.getKey().getBytes(StandardCharsets.UTF_8);
        budget.addStringBytes(keysUtf8[index].length);
        elements[index] = toNativeValue(entry.getValue(), budget, depth + 1);
        index++;
      }
      return new NativeValue(TABLE, false, 0.0d, null, elements, keysUtf8);
    }
    throw new IllegalArgumentException("Unsupported Luau value type: " + value.getClass());
  }

  /**
   * REPORT makes malformed bytes fail instead of being replaced, so invalid UTF-8 never becomes a
   * silent replacement character.
   */
  private static String decodeUtf8(byte[] bytes, String description) {
    try {
      return StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException(description + " contains invalid UTF-8", exception);
    }
  }

  /**
   * Mutable counters shared by one conversion call. A new Budget is created per call and is never
   * reused.
   */
  private static final class Budget {
    private int nodes;
    private int stringBytes;
    private int bufferBytes;
    private int totalBytes;

    /**
     * The check is depth > MAX_DEPTH, so depth 32 passes and depth 33 throws. The increment
     * happens before the comparison, so the 10,000th node passes and the 10,001st throws.
     */
    void visit(int depth) {
      if (depth > MAX_DEPTH) {
        throw new IllegalArgumentException("Luau value exceeds maximum depth " + MAX_DEPTH);
      }
      if (++nodes > MAX_NODES) {
        throw new IllegalArgumentException("Luau value exceeds maximum node count " + MAX_NODES);
      }
    }

    void addStringBytes(int count) {
      stringBytes = addBytes("string", stringBytes, count, MAX_STRING_BYTES);
    }

    void addBufferBytes(int count) {
      bufferBytes = addBytes("buffer", bufferBytes, count, MAX_BUFFER_BYTES);
    }

    /**
     * The limit is written as current > maximum - added so that the sum never overflows int. For
     * example, with current 524,000 and 300 more string bytes, 524,000 > 524,288 - 300 = 523,988,
     * so it throws. Negative counts are rejected outright.
     */
    private int addBytes(String description, int current, int added, int maximum) {
      if (added < 0 || current > maximum - added) {
        throw new IllegalArgumentException(
            "Luau value exceeds maximum " + description + " byte count " + maximum);
      }
      // The shared total is checked second. Because every failure throws before any counter
      // changes, a rejected call leaves both the category count and the total as they were.
      if (totalBytes > MAX_TOTAL_BYTES - added) {
        throw new IllegalArgumentException(
            "Luau value exceeds maximum total byte count " + MAX_TOTAL_BYTES);
      }
      totalBytes += added;
      return current + added;
    }
  }
}
