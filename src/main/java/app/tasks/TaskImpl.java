package app.tasks;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * The Task that TaskCompletionSource and Tasks hand out. It completes once, with a result or an
 * exception, and every listener receives it once through the listener queue, whether it was added
 * before or after completion.
 */
final class TaskImpl<ResultT> extends Task<ResultT> {
    private final Object lock = new Object();
    private final ListenerQueue<ResultT> listenerQueue = new ListenerQueue<>();
    private boolean complete;
    private ResultT result;
    private Exception exception;

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            return this.complete && this.exception == null;
        }
    }

    /**
     * Null while the task is pending or after it succeeded.
     */
    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    /**
     * Throws IllegalStateException while the task is pending, and a RuntimeException wrapping the
     * failure when it failed.
     */
    @Override
    public final ResultT getResult() {
        synchronized (this.lock) {
            if (!this.complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public final Task<ResultT> addOnFailureListener(Executor executor, FailureListener listener) {
        this.listenerQueue.enqueue(new FailureDispatcher<ResultT>(executor, listener));
        drainIfComplete();
        return this;
    }

    @Override
    public final Task<ResultT> addOnSuccessListener(Executor executor, SuccessListener<? super ResultT> listener) {
        this.listenerQueue.enqueue(new SuccessDispatcher<ResultT>(executor, listener));
        drainIfComplete();
        return this;
    }

    /**
     * Delivers the result on the main thread.
     */
    @Override
    public final Task<ResultT> addOnSuccessListener(SuccessListener<? super ResultT> listener) {
        return addOnSuccessListener(TaskExecutors.mainThreadExecutor, listener);
    }

    /**
     * Throws IllegalStateException if the task is already complete.
     */
    public final void setResult(ResultT result) {
        synchronized (this.lock) {
            if (this.complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
        }
        this.listenerQueue.drain(this);
    }

    /**
     * Throws IllegalStateException if the task is already complete.
     */
    public final void setException(Exception e) {
        Objects.requireNonNull(e, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.exception = e;
        }
        this.listenerQueue.drain(this);
    }

    /**
     * Does nothing if the task is already complete.
     */
    public final void trySetResult(ResultT result) {
        synchronized (this.lock) {
            if (this.complete) {
                return;
            }
            this.complete = true;
            this.result = result;
        }
        this.listenerQueue.drain(this);
    }

    /**
     * Does nothing if the task is already complete.
     */
    public final void trySetException(Exception e) {
        Objects.requireNonNull(e, "Exception must not be null");
        synchronized (this.lock) {
            if (this.complete) {
                return;
            }
            this.complete = true;
            this.exception = e;
        }
        this.listenerQueue.drain(this);
    }

    // A listener enqueued after completion is handed the task here; one enqueued before it is
    // handed the task by the drain that follows completion.
    private void drainIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listenerQueue.drain(this);
    }
}
