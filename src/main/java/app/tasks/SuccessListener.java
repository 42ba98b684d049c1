package app.tasks;

/**
 * Receives the result of a task that succeeded.
 */
public interface SuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
