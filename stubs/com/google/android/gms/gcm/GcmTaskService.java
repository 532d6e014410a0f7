// Stand-in for com.google.android.gms.gcm.GcmTaskService (play-services-gcm, not served): a JobService that
// GcmNetworkManager schedules on the platform JobScheduler. Each job runs onRunTask on a worker thread;
// RESULT_RESCHEDULE asks JobScheduler to run it again after its backoff.
package com.google.android.gms.gcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;
import android.os.PersistableBundle;

public abstract class GcmTaskService extends JobService {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;

    public abstract int onRunTask(TaskParams params);

    @Override
    public boolean onStartJob(final JobParameters job) {
        PersistableBundle stored = job.getExtras();
        PersistableBundle extras = stored.getPersistableBundle(GcmNetworkManager.KEY_EXTRAS);
        final TaskParams params = new TaskParams(extras == null ? null : new Bundle(extras));
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = onRunTask(params);
                jobFinished(job, result == RESULT_RESCHEDULE);
            }
        }, "GcmTaskService").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return true;
    }
}
