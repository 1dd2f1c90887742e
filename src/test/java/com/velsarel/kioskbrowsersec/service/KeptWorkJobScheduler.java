package com.velsarel.kioskbrowsersec.service;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's JobScheduler records jobs but drops their work items: this one keeps them, so a
 * test can run each through its service as the host would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class KeptWorkJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        work.add(item.getIntent());
        return super.enqueue(job, item);
    }

    /** The queued work for one service, taken off the queue. */
    static List<Intent> take(Class<?> service) {
        List<Intent> taken = new ArrayList<>();
        for (Intent intent : new ArrayList<>(work)) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                taken.add(intent);
                work.remove(intent);
            }
        }
        return taken;
    }
}
