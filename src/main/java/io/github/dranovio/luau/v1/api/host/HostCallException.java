package io.github.dranovio.luau.v1.api.host;

/** Checked exception thrown by a host-managed function. */
public final class HostCallException extends Exception {
    /**
     * Creates a host call failure.
     *
     * @param message failure message
     */
    public HostCallException(String message) {
        super(message);
    }

    /** Creates a host call failure. */
    public HostCallException(String message, Throwable cause) {
        // The cause is kept, so the underlying failure stays in the stack trace.
        super(message, cause);
    }
}
