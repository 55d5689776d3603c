// Stand-in for Google Play services' Task (com.google.android.gms.tasks), not served by any registry.
// The work runs on its own thread; the outcome and the listeners are handled on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete = false;
    private T result;
    private Exception exception;

    public Task(Callable<T> work) {
        new Thread(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.call();
            } catch (Exception e) {
                error = e;
            }
            final T v = value;
            final Exception err = error;
            main.post(() -> {
                result = v;
                exception = err;
                complete = true;
                for (OnCompleteListener<T> listener : listeners)
                    listener.onComplete(this);
                listeners.clear();
            });
        }).start();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete)
            main.post(() -> listener.onComplete(this));
        else
            listeners.add(listener);
        return this;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        // When the work failed this throws IllegalStateException, where the real Task throws
        // RuntimeExecutionException wrapping the failure; both throw IllegalStateException while
        // unfinished.
        if (!isSuccessful())
            throw new IllegalStateException("Task not successful", exception);
        return result;
    }
}
