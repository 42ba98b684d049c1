/*
 * Declares the consumer's view of an asynchronous result: completion and success flags, the result
 * or exception, and registration of success and failure listeners, with one success overload that
 * takes no executor.
 */
package app.tasks;

import java.util.concurrent.Executor;

public abstract class Task<ResultT> {
    public abstract boolean isSuccessful();
    public abstract Exception getException();
    public abstract ResultT getResult();
    public abstract boolean isComplete();

    public abstract Task<ResultT> addOnFailureListener(Executor executor, FailureListener listener);
    public abstract Task<ResultT> addOnSuccessListener(Executor executor, SuccessListener<? super ResultT> listener);
    public abstract Task<ResultT> addOnSuccessListener(SuccessListener<? super ResultT> listener);
}
