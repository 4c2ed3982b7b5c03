package androidx.core.app;

import android.content.Intent;

/**
 * The app's own base for its job intent services. It sits in androidx.core.app to override the
 * package-private dequeueWork(): once the system has stopped the job, JobParameters.dequeueWork()
 * and completeWork() throw SecurityException, which would crash the process. Here such a work item
 * ends the queue, and a failed completion is dropped.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem work;
        try {
            work = super.dequeueWork();
        } catch (SecurityException e) {
            return null;
        }
        if (work == null) {
            return null;
        }
        return new GenericWorkItem() {
            @Override
            public Intent getIntent() {
                return work.getIntent();
            }

            @Override
            public void complete() {
                try {
                    work.complete();
                } catch (SecurityException e) {
                    // the job was already stopped, so there is nothing left to complete
                }
            }
        };
    }
}
