package app.broadcast.state;

/**
 * Receives each state a StateBroadcaster passes to notifyListeners.
 */
public interface StateListener<StateT> {
    void onStateUpdate(StateT state);
}
