/*
 * Mirror of the failure path: when a task succeeded and a listener is set, it posts a
 * SuccessRunnable to the executor, which passes the result to the listener under this dispatcher's
 * lock; failed tasks are skipped.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessDispatcher<ResultT> implements TaskCompletionListener<ResultT> {
    final Object lock = new Object();
    final SuccessListener<? super ResultT> listener;
    private final Executor executor;

    public SuccessDispatcher(Executor executor, SuccessListener<? super ResultT> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task<ResultT> task) {
        if (!task.isSuccessful()) {
            return;
        }
        synchronized(this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        this.executor.execute(new SuccessRunnable(this, task));
    }
}
