package io.github.dranovio.luau.v1.api.value;

import java.util.Arrays;
import java.util.Objects;

/**
 * Raw bytes of a Luau buffer.
 *
 * <p>Callers cannot mutate the internal byte array through this type.
 */
public final class LuauBuffer implements LuauValue {
    private final byte[] value;

    /**
     * Creates a buffer value from a copy of the given bytes.
     *
     * @param value raw bytes
     */
    public LuauBuffer(byte[] value) {
        // Cloning keeps later writes to the caller's array out of this value.
        this.value = Objects.requireNonNull(value, "value").clone();
    }

    /**
     * Raw bytes copy.
     *
     * @return fresh byte array
     */
    public byte[] value() {
        // Hands out a copy so callers cannot change the stored bytes.
        return value.clone();
    }

    @Override
    public boolean equals(Object object) {
        // Arrays have identity equality, so two buffers are equal only by comparing content.
        return object instanceof LuauBuffer other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Shows only the length, never the bytes.
        return "LuauBuffer[length=" + value.length + "]";
    }
}
