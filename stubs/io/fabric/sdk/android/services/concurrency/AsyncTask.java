// Stand-in for Fabric's AsyncTask (Fabric is not to be had here): execute() runs doInBackground on a
// background thread.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> {
    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        // The result is dropped and onPostExecute is never called, unlike Fabric's AsyncTask.
        new Thread(() -> doInBackground(params)).start();
        return this;
    }
}
