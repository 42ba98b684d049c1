/*
 * Producer side of a task: owns one TaskImpl, hands it out as a Task through getTask, and forwards
 * each set and try-set call for a result or exception straight to it.
 */
package app.tasks;

public final class TaskCompletionSource<ResultT> {
    private final TaskImpl<ResultT> task = new TaskImpl<>();

    public final Task<ResultT> getTask() {
        return this.task;
    }

    public final void setException(Exception e) {
        this.task.setException(e);
    }

    public final void setResult(ResultT result) {
        this.task.setResult(result);
    }

    public final void trySetException(Exception e) {
        this.task.trySetException(e);
    }

    public final void trySetResult(ResultT result) {
        this.task.trySetResult(result);
    }
}
