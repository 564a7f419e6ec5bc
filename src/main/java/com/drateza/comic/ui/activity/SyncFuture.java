package com.drateza.comic.ui.activity;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SyncFuture<T> implements Future<T> {

    private boolean done = false;

    private boolean cancelled = false;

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
            // Waiters are woken and get a CancellationException, as do later calls to get.
            cancelled = done = true;
            notifyAll();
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
            // get() without arguments waits until onResponse or cancel, so no TimeoutException reaches
            // here.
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
        if (done && !cancelled) return result;

        // no timeout given: wait until done
        if (timeout == null) while (!done) wait();

            // waiting for timeout, again after a wakeup that comes before it
        else if (timeout > 0) {
            long end = System.currentTimeMillis() + timeout;
            for (long left = timeout; !done && left > 0; left = end - System.currentTimeMillis()) wait(left);
        }

        if (cancelled) {
            throw new CancellationException();
        }

        // A timeout of zero or less does not wait at all. It throws unless onResponse has already
        // run.
        if (!done) {
            throw new TimeoutException();
        }

        return result;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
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
