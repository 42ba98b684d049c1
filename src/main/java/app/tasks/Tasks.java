/*
 * Static helpers that build already finished tasks and block the calling thread until a task
 * finishes, turning a failure into an ExecutionException.
 */
package app.tasks;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public final class Tasks {
    public static <ResultT> Task<ResultT> forException(Exception e) {
        final TaskImpl<ResultT> task = new TaskImpl<>();
        task.setException(e);
        return task;
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        final TaskImpl<ResultT> task = new TaskImpl<>();
        task.setResult(result);
        return task;
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        Objects.requireNonNull(task, "Task must not be null");
        if (task.isComplete()) {
            return getResult(task);
        } else {
            // Not finished yet, so a waiter is registered for both success and failure on the
            // listener executor, and the task is read again only after the waiter's await returns.
            final CountDownWaiter waiter = new CountDownWaiter();
            addCompletionListeners(task, waiter);
            waiter.await();
            return getResult(task);
        }
    }

    private static void addCompletionListeners(Task<?> task, CountDownWaiter waiter) {
        task.addOnSuccessListener(TaskExecutors.listenerExecutor, waiter);
        task.addOnFailureListener(TaskExecutors.listenerExecutor, waiter);
    }

    /**
     * Success returns the result as it is; any other outcome wraps the task's exception, so
     * callers find the original cause through getCause.
     */
    private static <TResult> TResult getResult(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        } else {
            throw new ExecutionException(task.getException());
        }
    }
}
