/*
 * Keeps completion listeners in arrival order and gives a task to each of them when drained; the
 * queue is made lazily on first enqueue, so a drain before any enqueue does nothing.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<ResultT> {
    private final Object lock = new Object();
    private Queue<TaskCompletionListener<ResultT>> queue;
    private boolean processing;

    // Hands the task to every queued listener; only one caller drains at a time.
    public final void drain(Task<ResultT> task) {
        TaskCompletionListener taskCompletionListener;
        synchronized(this.lock) {
            if (this.queue == null) {
                return;
            }

            // A second caller returns at once; the drain already running keeps polling until the
            // queue is empty, so it also runs anything added meanwhile.
            if (this.processing) {
                return;
            }
            this.processing = true;
        }
        while (true) {
            synchronized(this.lock) {
                taskCompletionListener = this.queue.poll();
                if (taskCompletionListener == null) {
                    this.processing = false;
                    return;
                }
            }
            // Called outside the lock, so a listener may enqueue more listeners without blocking.
            taskCompletionListener.onComplete(task);
        }
    }

    public final void enqueue(TaskCompletionListener<ResultT> taskCompletionListener) {
        synchronized(this.lock) {
            if (this.queue == null) {
                this.queue = new ArrayDeque<>();
            }
            this.queue.add(taskCompletionListener);
        }
    }
}
