// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (play-services-gcm, not served): schedules
// one-off tasks on the platform JobScheduler, one job per tag, so a task's service really runs once the
// network is there. The end of the execution window is not used as a deadline, because a JobScheduler
// deadline would run the job without the required network.
package com.google.android.gms.gcm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

public class GcmNetworkManager {
    static final String KEY_EXTRAS = "gcm.extras";
    private static final long INITIAL_BACKOFF_MILLIS = 30000;

    private static GcmNetworkManager instance;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public void schedule(OneoffTask task) {
        PersistableBundle stored = new PersistableBundle();
        if (task.extras != null) {
            stored.putPersistableBundle(KEY_EXTRAS, toPersistable(task.extras));
        }
        JobInfo job = new JobInfo.Builder(jobId(task.tag), new ComponentName(context, task.service))
                .setMinimumLatency(task.windowStartSeconds * 1000)
                .setRequiredNetworkType(task.requiredNetwork == OneoffTask.NETWORK_STATE_CONNECTED
                        ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_NONE)
                .setBackoffCriteria(INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setExtras(stored)
                .build();
        scheduler().schedule(job);
    }

    public void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        // The service class is ignored; the job is found by the tag's hash alone, whereas the
        // library cancels by tag and service.
        scheduler().cancel(jobId(tag));
    }

    private JobScheduler scheduler() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static int jobId(String tag) {
        // JobScheduler keys jobs by id, so scheduling a tag again replaces its pending job, and
        // two tags with equal hashes replace each other.
        return tag.hashCode();
    }

    /** The app hands over string extras only. */
    private static PersistableBundle toPersistable(Bundle extras) {
        PersistableBundle result = new PersistableBundle();
        for (String key : extras.keySet()) {
            result.putString(key, extras.getString(key));
        }
        return result;
    }
}
