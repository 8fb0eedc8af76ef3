/*
 * Stand-in for Play services' Task: the future result of an asynchronous call. The part that
 * runs the work completes it with setResult or setException; each listener is called once, on
 * the main thread, after completion (at once when added to a finished task).
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<OnCompleteListener<TResult>>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private synchronized void finish(TResult value, Exception e) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
        result = value;
        exception = e;
        for (OnCompleteListener<TResult> listener : listeners) {
            notify(listener);
        }
        listeners.clear();
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            notify(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    private void notify(final OnCompleteListener<TResult> listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }
}
