package app.briberel;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

// One run of AutoBackup, periodic or asked for with "back up now". WorkManager builds workers by
// reflection from its own package, so this class and its constructor are public.
public final class AutoBackupWorker extends Worker {

    public AutoBackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // A failed run is not retried at once: its result is shown in the sheet and the next
        // period tries again.
        return AutoBackup.run(getApplicationContext()) ? Result.success() : Result.failure();
    }
}
