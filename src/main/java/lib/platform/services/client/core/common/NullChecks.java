package lib.platform.services.client.core.common;

/**
 * Argument checks.
 */
public final class NullChecks {
    /**
     * Throws NullPointerException with the given message when value is null, and otherwise
     * returns value.
     */
    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    private NullChecks() {
    }
}
