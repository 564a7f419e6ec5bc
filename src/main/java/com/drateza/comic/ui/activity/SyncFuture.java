package com.drateza.comic.ui.activity;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncFuture<T> implements Future<T> {

    private static final long TIMEOUT_MS = 25000;

    private boolean done = false;

    private T result;

    /**
     * Instances come only from newFuture().
     */
    private SyncFuture() {
    }

    public static <E> SyncFuture<E> newFuture() {
        return new SyncFuture<>();
    }

    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (!isDone()) {
            // Returns true while not done, but nothing is cancelled, and isCancelled stays false.
            return true;
        }

        // can not be canceled once it has been done.
        return false;
    }

    @Override
    public T get() throws InterruptedException {
        try {
            return awaitResult(null);
        } catch (TimeoutException e) {
            // get() without arguments still waits at most TIMEOUT_MS. On expiry the
            // TimeoutException comes wrapped in an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // For example, get(2, SECONDS) waits 2000 ms.
        return awaitResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
    }

    private synchronized T awaitResult(Long timeout) throws InterruptedException,
            TimeoutException {
        // already done
        if (done) return result;

        // no timeout given: use the default one
        if (timeout == null) wait(TIMEOUT_MS);

            // waiting for timeout
        else if (timeout > 0) wait(timeout);

        // A timeout of zero or less does not wait at all. It throws unless onResponse has already
        // run.
        if (!done) {
            throw new TimeoutException();
        }

        return result;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    /**
     * called when response is received
     */
    public synchronized void onResponse(T result) {
        // done and result are set under the same lock the waiters hold. A second call overwrites
        // the result.
        done = true;
        this.result = result;

        // notify all waiting thread
        notifyAll();
    }
}
