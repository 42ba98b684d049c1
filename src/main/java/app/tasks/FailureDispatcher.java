/*
 * Adapts a failure listener to the completion interface: for a task that did not succeed it posts
 * a FailureRunnable to the given executor, which calls the listener under the shared lock;
 * successful tasks are ignored.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class FailureDispatcher<ResultT> implements TaskCompletionListener<ResultT> {
    final Object lock = new Object();
    final FailureListener listener;
    private final Executor executor;

    public FailureDispatcher(Executor executor, FailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> task) {
        if (task.isSuccessful()) {
            return;
        }
        synchronized(this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new FailureRunnable(this, task));
    }
}
