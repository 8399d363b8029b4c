package io.github.dranovio.luau.v1.api.host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-call typed capabilities supplied to a host function.
 *
 * <p>Capabilities are registered explicitly and lookup uses the exact registered type.
 */
public final class HostCallContext {
    /**
     * Keyed by the exact registered Class. Asking for a supertype or an unregistered interface
     * finds nothing.
     */
    private final Map<Class<?>, Object> capabilities;
    /**
     * Atomic so concurrent recording on one context loses no updates.
     */
    private final AtomicLong outputBytes = new AtomicLong();

    private HostCallContext(Map<Class<?>, Object> capabilities) {
        // Snapshot of the builder. Later puts on the same builder do not reach contexts already
        // built.
        this.capabilities = Map.copyOf(capabilities);
    }

    /** Returns an empty context. */
    public static HostCallContext empty() {
        return new HostCallContext(Map.of());
    }

    /** Creates a mutable context builder. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns a capability by exact type. */
    public <T> Optional<T> find(Class<T> type) {
        Objects.requireNonNull(type, "type");
        // The cast cannot fail, because put checked isInstance. An unregistered type yields empty.
        return Optional.ofNullable(type.cast(capabilities.get(type)));
    }

    /** Returns a mandatory capability or throws {@link NoSuchElementException}. */
    public <T> T require(Class<T> type) {
        return find(type)
                .orElseThrow(() -> new NoSuchElementException("Missing host capability: " + type.getName()));
    }

    /** Records output bytes produced by the host function. */
    public void recordOutputBytes(long bytes) {
        // Zero is accepted and leaves the total unchanged.
        if (bytes < 0) {
            throw new IllegalArgumentException("Host output byte count must not be negative");
        }
        // The update function may be retried under contention, so it must stay free of side
        // effects. On overflow it throws instead of wrapping, and the stored total stays as it
        // was: Long.MAX_VALUE - 1 plus 2 fails.
        outputBytes.updateAndGet(current -> {
            try {
                return Math.addExact(current, bytes);
            } catch (ArithmeticException exception) {
                throw new IllegalStateException("Host output byte count overflow", exception);
            }
        });
    }

    /** Returns the output bytes recorded in this context. */
    public long outputBytes() {
        return outputBytes.get();
    }

    public static final class Builder {
        private final Map<Class<?>, Object> capabilities = new LinkedHashMap<>();

        private Builder() {
        }

        /** Adds one capability under the given type. */
        public <T> Builder put(Class<T> type, T capability) {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(capability, "capability");
            if (!type.isInstance(capability)) {
                throw new IllegalArgumentException(
                        "Capability does not implement registered type " + type.getName());
            }
            // A second registration for the same type fails, even with the same instance.
            if (capabilities.putIfAbsent(type, capability) != null) {
                throw new IllegalArgumentException(
                        "Duplicate host capability type: " + type.getName());
            }
            return this;
        }

        /** Builds an immutable context. */
        public HostCallContext build() {
            return new HostCallContext(capabilities);
        }
    }
}
