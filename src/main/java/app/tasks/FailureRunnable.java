/*
 * Runs on the dispatcher's executor and hands the task's exception to the dispatcher's failure
 * listener, holding the dispatcher lock so two callbacks for one dispatcher cannot overlap.
 */
package app.tasks;

final class FailureRunnable implements Runnable {
    FailureRunnable(FailureDispatcher failureDispatcher, Task task) {
        this.dispatcher = failureDispatcher;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (dispatcher.lock) {
            if (dispatcher.listener != null) {
                dispatcher.listener.onFailure(task.getException());
            }
        }
    }

    FailureDispatcher dispatcher;
    Task task;
}
