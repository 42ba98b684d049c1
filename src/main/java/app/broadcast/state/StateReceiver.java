package app.broadcast.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver a StateBroadcaster registers for its filter. Each broadcast is handed to that
 * broadcaster's onReceive.
 */
final class StateReceiver extends BroadcastReceiver {
    private final StateBroadcaster<?> broadcaster;

    StateReceiver(StateBroadcaster<?> broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.broadcaster.onReceive(context, intent);
    }
}
