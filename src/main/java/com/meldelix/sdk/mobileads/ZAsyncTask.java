package com.meldelix.sdk.mobileads;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Partial Replacement for android.os.AsyncTask that can
 * operate off of the UI thread.
 */
public abstract class ZAsyncTask<Params, Progress, Result> {
    private static final String LOG_TAG = ZAsyncTask.class.getSimpleName();
    /**
     * Callbacks run on the main thread unless execute is given another callback handler.
     */
    private static final Handler DEFAULT_CALLBACK_HANDLER =
            new Handler(Looper.getMainLooper());

    private Handler _callbackHandler = DEFAULT_CALLBACK_HANDLER;
    /**
     * The result can be published from both the worker and done(). Only the first call posts a
     * callback, so onPostExecute or onCancelled runs at most once.
     */
    private final AtomicBoolean _wasPublished = new AtomicBoolean(false);
    private Status _status = Status.PENDING;

    private final WorkerRunnable<Params, Result> _workerRunnable = new WorkerRunnable<Params, Result>() {
        @Override
        public Result call() throws Exception {
            // _params is assigned in execute before the task is posted, so it is set by the time
            // this runs.
            Result result = doInBackground(_params);
            // Publishing here posts the callback as soon as the result exists. done() then finds
            // the flag set and posts nothing more.
            publishResult(result);
            return result;
        }
    };

    /**
     * done() runs whenever the future completes: normally, by exception, or by cancellation.
     */
    private final FutureTask<Result> _futureTask = new FutureTask<Result>(_workerRunnable) {
        @Override
        protected void done() {
            try {
                Result result = get();
                publishResult(result);
            } catch (InterruptedException e) {
                if (AdLog.isEnabled()) {
                    AdLog.w(LOG_TAG, e.getMessage());
                }
            } catch (ExecutionException e) {
                // The failure from doInBackground is rethrown out of done(), so it surfaces on the
                // thread that ran the task instead of staying only inside the future.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e) {
                // When the task is cancelled before a result is published, null is published so
                // onCancelled(null) still runs on the callback thread.
                publishResult(null);
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
        }
    };

    /**
     *
     * @param params Params
     * @return Result
     */
    protected abstract Result doInBackground(final Params... params);

    /**
     * Cancel this request.
     * @param mayInterruptIfRunning Whether or not this task should
     *                              be interrupted if it's running.
     * @return Whether or not this task was cancelled.
     */
    public final boolean cancel(final boolean mayInterruptIfRunning) {
        return _futureTask.cancel(mayInterruptIfRunning);
    }

    /**
     * Execute this request on the specified handler's thread.
     * @param handler Handler
     * @param inputParams Params
     * @return ZAsyncTask
     */
    public final ZAsyncTask<Params, Progress, Result> execute(final Handler handler, final Params... inputParams) {
        return execute(handler, DEFAULT_CALLBACK_HANDLER, inputParams);
    }

    public final ZAsyncTask<Params, Progress, Result> execute(final Handler handler,
                                                              final Handler callbackHandler,
                                                              final Params... inputParams) {

        // The check and the update happen together, so a second execute throws
        // IllegalStateException even from another thread.
        synchronized(this) {
            if (_status != Status.PENDING) {
                throw new IllegalStateException("Cannot execute task twice.");
            } else {
                _status = Status.RUNNING;
            }
        }

        // onPreExecute runs on the calling thread before any background work is posted.
        onPreExecute();
        // This must be set before posting, because publishResult and publishProgress post through
        // this handler.
        _callbackHandler = callbackHandler;
        _workerRunnable._params = inputParams;
        // doInBackground runs on the given handler's thread. A main-looper handler would run it on
        // the UI thread.
        handler.post(_futureTask);

        return this;
    }

    /**
     * Wait for this task to complete and return the result
     * or timeout if it takes longer than a certain amount of time.
     * @param timeout long
     * @param timeUnit TimeUnit
     * @return A Result
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public final Result get(final long timeout, final TimeUnit timeUnit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return _futureTask.get(timeout, timeUnit);
    }

    /**
     * Wait for this task to complete, and get its result.
     * @return The result of this task.
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public final Result get() throws InterruptedException, ExecutionException {
        return _futureTask.get();
    }

    /**
     * Retrieve this task's status.
     * @return Status
     */
    public final Status getStatus() {
        return _status;
    }

    /**
     * Query whether or not this task was cancelled.
     * @return boolean
     */
    public final boolean isCancelled() {
        return _futureTask.isCancelled();
    }

    protected void onCancelled(final Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * This runs on the callback handler's thread.
     */
    protected void onPostExecute(final Result result) {
    }

    /**
     * This runs on the thread that calls execute, prior to
     * doInBackground.
     */
    protected void onPreExecute() {
    }

    protected void onProgressUpdate(final Progress... values) {
    }

    /**
     * Posts the progress to the callback handler's thread. This will
     * typically be the main thread.
     */
    protected final void publishProgress(final Progress... values) {
        // Before execute this posts to the main thread; execute may set another callback handler.
        _callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    /**
     * Publish the result back to the notifying thread.
     * @param result The result to ship off.
     */
    private void publishResult(final Result result) {
        if (! _wasPublished.getAndSet(true)) {
            _callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancellation is checked when the callback runs. A task cancelled after
                    // doInBackground returned but before this point gets onCancelled with the real
                    // result.
                    if (isCancelled()) {
                        onCancelled(result);
                    } else {
                        onPostExecute(result);
                    }
                    // FINISHED is set on the callback thread, after onPostExecute or onCancelled
                    // returns.
                    _status = Status.FINISHED;
                }
            });
        }
    }

    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] _params;
    }

    public enum Status {
        FINISHED,
        PENDING,
        RUNNING,
    }
}
