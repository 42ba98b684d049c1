package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executors that task listeners are delivered on.
 */
final class TaskExecutors {
    /**
     * Runs each runnable at once on the thread that calls execute, so Tasks.await works from any
     * thread, the main thread included.
     */
    static final Executor listenerExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    /**
     * Posts each runnable to the main thread.
     */
    static final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            MainHandler.handler.post(runnable);
        }
    };

    // Created on first use, so using listenerExecutor alone never touches the main looper.
    private static final class MainHandler {
        static final Handler handler = new Handler(Looper.getMainLooper());
    }

    private TaskExecutors() {
    }
}
