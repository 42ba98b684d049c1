package app.tasks;

/**
 * Receives a task once it has completed, whether it succeeded or failed.
 */
interface TaskCompletionListener<ResultT> {
    void onComplete(Task<ResultT> task);
}
