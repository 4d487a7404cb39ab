package app.briberel;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

// The background pass of CloudSync, run by WorkManager. WorkManager builds workers by
// reflection from its own package, so this class and its constructor are public.
public final class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // A pass that left calls pending is retried with the backoff CloudSync.requestSync set.
        return CloudSync.run(getApplicationContext()) ? Result.success() : Result.retry();
    }
}
