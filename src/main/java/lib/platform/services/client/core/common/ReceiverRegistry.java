package lib.platform.services.client.core.common;

/**
 * Handed to a StateBroadcaster, which keeps it for its subclasses. It declares no members.
 */
public class ReceiverRegistry {
}
