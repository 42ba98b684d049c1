/*
 * Executor side of the success path: reads the task's result and delivers it to the dispatcher's
 * listener while holding the dispatcher lock.
 */
package app.tasks;

final class SuccessRunnable implements Runnable {
    SuccessRunnable(SuccessDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (dispatcher.lock) {
            if (dispatcher.listener != null) {
                dispatcher.listener.onSuccess(task.getResult());
            }
        }
    }

    SuccessDispatcher dispatcher;
    Task task;
}
