package app.tasks;

import java.util.concurrent.CountDownLatch;

/**
 * Registered as both the success and the failure listener of a task, so await returns once the
 * task completes either way.
 */
final class CountDownWaiter implements SuccessListener<Object>, FailureListener {
    private final CountDownLatch latch = new CountDownLatch(1);

    @Override
    public final void onSuccess(Object result) {
        this.latch.countDown();
    }

    @Override
    public final void onFailure(Exception e) {
        this.latch.countDown();
    }

    /**
     * Blocks until either listener has fired.
     */
    public final void await() throws InterruptedException {
        this.latch.await();
    }
}
