/*
 * Fans one state value out to a set of listeners and keeps a broadcast receiver registered with
 * the resolved context only while it is needed. Subclasses supply onReceive for the broadcast
 * itself. Adding or removing a listener and toggling the listening flag each recompute whether the
 * receiver should exist, all under the instance lock, so one receiver at most is held at a time.
 */
package app.broadcast.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import lib.platform.services.client.core.common.ReceiverRegistry;
import lib.platform.services.client.core.context.AppContexts;

import java.util.HashSet;
import java.util.Set;

public abstract class StateBroadcaster<StateT> {
    protected final ReceiverRegistry registry;
    /**
     * Shared with subclasses; change it only through registerListener and unregisterListener,
     * because a direct change skips the receiver update.
     */
    protected final Set<StateListener<StateT>> listeners = new HashSet<>();
    private final Context context;
    private final IntentFilter filter;
    /**
     * Null whenever no receiver is registered; isReceiverRegistered reports exactly this.
     */
    private StateReceiver receiver = null;
    private volatile boolean listening = false;

    protected StateBroadcaster(ReceiverRegistry registry, IntentFilter filter, Context context) {
        this.registry = registry;
        this.filter = filter;
        this.context = AppContexts.resolve(context);
    }

    public final synchronized void notifyListeners(StateT currentState) {
        // Iterating a copy lets a listener register or unregister during its own callback without
        // a ConcurrentModificationException on the live set.
        for (StateListener<StateT> listener : new HashSet<>(this.listeners)) {
            listener.onStateUpdate(currentState);
        }
    }

    public final synchronized void registerListener(StateListener<StateT> listener) {
        this.listeners.add(listener);
        updateReceiverRegistration();
    }

    public final synchronized void unregisterListener(StateListener<StateT> listener) {
        this.listeners.remove(listener);
        updateReceiverRegistration();
    }

    public final synchronized void setListening(boolean listening) {
        this.listening = listening;
        updateReceiverRegistration();
    }

    public final synchronized boolean isReceiverRegistered() {
        return receiver != null;
    }

    // The receiver stays registered while listening is on or any listener is attached.
    private void updateReceiverRegistration() {
        boolean needsReceiver = this.listening || !this.listeners.isEmpty();
        // Creating one only when none exists keeps repeated calls from registering a second
        // receiver.
        if (needsReceiver && this.receiver == null) {
            receiver = new StateReceiver(this);
            context.registerReceiver(this.receiver, this.filter);
        }

        // This is the inverse of needsReceiver, so at most one of the two branches runs per call.
        if (!this.listening && this.listeners.isEmpty() && this.receiver != null) {
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    protected abstract void onReceive(Context context, Intent intent);
}
