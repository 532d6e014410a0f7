// Stand-in for com.google.android.gms.gcm.TaskParams (play-services-gcm, not served): the extras of the
// task run that GcmTaskService passes to onRunTask.
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Unlike the library, no task tag is kept; only the extras.
 */
public class TaskParams {
    private final Bundle extras;

    TaskParams(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getExtras() {
        return extras;
    }
}
