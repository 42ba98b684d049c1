/*
 * Tests StateBroadcaster through a minimal subclass running under Robolectric. The first test
 * checks when the broadcaster's receiver is registered with the application. The second checks
 * that a broadcast's "state" extra reaches the listeners. A broadcast sent through the application
 * reaches the receiver only once the main looper is idled.
 */
package app.broadcast.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import lib.platform.services.client.core.common.ReceiverRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** StateBroadcaster subclassed as its callers do: the state is the broadcast's "state" extra. */
@RunWith(RobolectricTestRunner.class)
public class StateBroadcasterTest {

    /**
     * An action used only by these tests, so receivers() counts only this broadcaster's receiver.
     */
    private static final String ACTION = "app.broadcast.state.TEST_STATE";

    private static final class Broadcaster extends StateBroadcaster<String> {
        Broadcaster(Context context) {
            super(new ReceiverRegistry(), new IntentFilter(ACTION), context);
        }

        @Override
        protected void onReceive(Context context, Intent intent) {
            notifyListeners(intent.getStringExtra("state"));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts the application's registered receivers whose filter has ACTION.
     */
    private long receivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(ACTION)).count();
    }

    @Test
    public void receiverIsRegisteredWhileListeningOrAListenerIsAttached() {
        Broadcaster broadcaster = new Broadcaster(app);
        StateListener<String> listener = state -> {};
        assertEquals(0, receivers());
        broadcaster.setListening(true);
        // A second setListening(true) still leaves exactly one registration.
        broadcaster.setListening(true);
        assertEquals(1, receivers());
        broadcaster.registerListener(listener);
        // With a listener attached, turning listening off keeps the receiver; removing that last
        // listener then unregisters it.
        broadcaster.setListening(false);
        assertEquals(1, receivers());
        assertTrue(broadcaster.isReceiverRegistered());
        broadcaster.unregisterListener(listener);
        assertEquals(0, receivers());
        assertFalse(broadcaster.isReceiverRegistered());

        // A listener alone, without setListening, registers the receiver and unregisters it again
        // when removed.
        broadcaster.registerListener(listener);
        assertEquals(1, receivers());
        broadcaster.unregisterListener(listener);
        assertEquals(0, receivers());
    }

    @Test
    public void matchingBroadcastReachesEveryListenerEvenWhenOneRemovesItself() {
        Broadcaster broadcaster = new Broadcaster(app);
        List<String> got = new ArrayList<>();
        // This listener removes itself during delivery; the others must still get s1, and it must
        // not get s2.
        broadcaster.registerListener(new StateListener<String>() {
            @Override
            public void onStateUpdate(String state) {
                got.add("once " + state);
                broadcaster.unregisterListener(this);
            }
        });
        broadcaster.registerListener(state -> got.add("a " + state));
        broadcaster.registerListener(state -> got.add("b " + state));

        // Has a different action, so no "x" entry may appear.
        app.sendBroadcast(new Intent("app.broadcast.state.OTHER").putExtra("state", "x"));
        app.sendBroadcast(new Intent(ACTION).putExtra("state", "s1"));
        // Delivery waits on the main looper, so it is idled before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        // Sorted because the order in which listeners are called is not asserted.
        got.sort(null);
        assertEquals(Arrays.asList("a s1", "b s1", "once s1"), got);

        got.clear();
        app.sendBroadcast(new Intent(ACTION).putExtra("state", "s2"));
        shadowOf(Looper.getMainLooper()).idle();
        got.sort(null);
        assertEquals(Arrays.asList("a s2", "b s2"), got);
    }
}
