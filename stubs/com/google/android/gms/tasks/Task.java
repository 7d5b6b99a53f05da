// Stand-in for Play services' Task (vendor SDK not served here): a result that listeners get once
// it is complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) listener.onComplete(this);
        else listeners.add(listener);
        return this;
    }

    public void complete(Exception failure) {
        exception = failure;
        complete = true;
        for (OnCompleteListener<T> l : listeners) l.onComplete(this);
        listeners.clear();
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public Exception getException() {
        return exception;
    }
}
