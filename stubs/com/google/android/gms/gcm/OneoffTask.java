// Stand-in for com.google.android.gms.gcm.OneoffTask (play-services-gcm, not served): the description of
// one task run that GcmNetworkManager hands to the platform JobScheduler.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> service;
    final String tag;
    final long windowStartSeconds;
    final int requiredNetwork;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        windowStartSeconds = builder.windowStartSeconds;
        requiredNetwork = builder.requiredNetwork;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStartSeconds;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Unlike the library, the window end is dropped, so the task may run at any time after the
         * start.
         */
        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStartSeconds = windowStartDelaySeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            requiredNetwork = requiredNetworkState;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        /**
         * No checks are made here, unlike the library, whose build throws when the service, tag or
         * execution window is missing.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
