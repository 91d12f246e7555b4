/*
 * Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask, not the real library:
 * Fabric is not served here. Fabric's class is a copy of android.os.AsyncTask with task
 * priorities; the app only subclasses it and calls execute(), so the platform class does the work:
 * doInBackground runs off the main thread.
 */
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result>
        extends android.os.AsyncTask<Params, Progress, Result> {
}
