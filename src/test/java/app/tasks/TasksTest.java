/*
 * Tests TaskCompletionSource, Task listeners and Tasks.await. DIRECT runs each listener on the
 * thread that adds it or completes the task, so got can be checked right after each call. The
 * await test completes tasks from another thread after a delay, so await has to block.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

/** The task library as its callers use it: listeners, completion once, and await. */
public class TasksTest {

    /**
     * Runs each listener inline on the calling thread.
     */
    private static final Executor DIRECT = Runnable::run;

    @Test
    public void listenersBeforeAndAfterSuccessGetResultOnceAndSourceCompletesOnce() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Task<String> task = source.getTask();
        List<Object> got = new ArrayList<>();
        // The failure listener never fires, because this task succeeds.
        task.addOnSuccessListener(DIRECT, r -> got.add("before " + r)).addOnFailureListener(DIRECT, got::add);
        assertTrue(got.isEmpty());
        // The "before" listener runs inside this call.
        source.setResult("ok");
        // The task is already complete, so the listener runs within the add call itself.
        task.addOnSuccessListener(DIRECT, r -> got.add("after " + r));
        task.addOnSuccessListener(DIRECT, r -> got.add("later " + r));
        assertEquals(Arrays.asList("before ok", "after ok", "later ok"), got);

        // A second completion through the setters throws, the try variants return silently, the
        // result stays "ok", and no listener runs again, so got keeps three entries.
        assertThrows(IllegalStateException.class, () -> source.setResult("again"));
        assertThrows(IllegalStateException.class, () -> source.setException(new Exception()));
        source.trySetResult("again");
        source.trySetException(new Exception());
        assertTrue(task.isSuccessful());
        assertEquals("ok", task.getResult());
        assertEquals(3, got.size());
    }

    @Test
    public void failedTaskReachesFailureListenersOnly() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Task<String> task = source.getTask();
        List<Object> got = new ArrayList<>();
        // getResult on a pending task throws IllegalStateException.
        assertThrows(IllegalStateException.class, task::getResult);
        task.addOnSuccessListener(DIRECT, got::add).addOnFailureListener(DIRECT, got::add);
        Exception boom = new Exception("boom");
        source.trySetException(boom);
        // Added after the failure, the failure listener fires at once and the success listener
        // never does, so got holds boom twice.
        task.addOnFailureListener(DIRECT, got::add).addOnSuccessListener(DIRECT, got::add);
        // Ignored, because the task has already failed.
        source.trySetResult("late");
        assertEquals(Arrays.asList(boom, boom), got);
        assertFalse(task.isSuccessful());
        assertSame(boom, task.getException());
        // getResult wraps the failure in a RuntimeException whose cause is the original exception.
        assertSame(boom, assertThrows(RuntimeException.class, task::getResult).getCause());
    }

    @Test
    public void awaitReturnsResultOrThrowsForTasksCompletedOnAnotherThread() throws Exception {
        TaskCompletionSource<String> ok = new TaskCompletionSource<>();
        // The result arrives about 100 ms later, from another thread.
        completeLater(() -> ok.setResult("done"));
        assertEquals("done", Tasks.await(ok.getTask()));

        TaskCompletionSource<String> bad = new TaskCompletionSource<>();
        Exception boom = new Exception("boom");
        completeLater(() -> bad.setException(boom));
        // A failure surfaces from await as an ExecutionException with the original as its cause.
        assertSame(boom, assertThrows(ExecutionException.class, () -> Tasks.await(bad.getTask())).getCause());

        // Tasks created already complete give the same result or exception.
        assertEquals("now", Tasks.await(Tasks.forResult("now")));
        assertSame(boom, assertThrows(ExecutionException.class,
                () -> Tasks.await(Tasks.forException(boom))).getCause());
    }

    /**
     * Starts a thread that sleeps 100 ms and then runs the completion; an interrupt skips the
     * completion.
     */
    private static void completeLater(Runnable completion) {
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            completion.run();
        }).start();
    }
}
