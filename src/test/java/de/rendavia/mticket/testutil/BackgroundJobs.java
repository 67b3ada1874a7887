/*
 * Records every work item passed to JobScheduler's enqueue in one static list and lets tests run
 * that work on demand by calling the service's onHandleWork directly. RecordingJobScheduler fills
 * the list, queued filters it by component class, and runQueued removes one service's items and
 * runs them. reset clears the list and the statics that would carry one test's app into the next,
 * so test setup calls it. The reflection helpers throw IllegalStateException when a field name no
 * longer exists.
 */
package de.rendavia.mticket.testutil;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.services.widget.ProductsWidgetUpdateService;

/**
 * Test-only: the work JobIntentService.enqueueWork hands to JobScheduler is recorded (test classes use
 * {@code @Config(shadows = BackgroundJobs.RecordingJobScheduler.class)}) and run as JobScheduler would.
 */
public final class BackgroundJobs {

    /**
     * A copy-on-write list, so iterating in queued sees a stable snapshot even while background
     * threads enqueue more work.
     */
    private static final List<Intent> sQueued = new CopyOnWriteArrayList<>();

    private BackgroundJobs() {
    }

    /** JobScheduler that keeps each enqueued work intent, with the job's service as its component. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Stores a copy of the work intent with the job's service set as its component,
            // because queued matches on that component.
            sQueued.add(new Intent(work.getIntent()).setComponent(job.getService()));
            // The superclass call still applies the shadow's normal enqueue handling, so the
            // JobScheduler shadow's state stays as it would be without recording.
            return super.enqueue(job, work);
        }
    }

    /**
     * Forgets queued work and what earlier tests' apps left in statics: the JobScheduler JobIntentService
     * keeps, the open database of DatabaseProvider's singleton and the peers ProductsWidgetUpdateService keeps.
     */
    public static void reset() {
        sQueued.clear();
        ((Map<?, ?>) staticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Clearing the singleton keeps the next getInstance from returning the database object an
        // earlier test opened.
        setStaticField(DatabaseProvider.class, "sInstance", null);
        for (String peer : new String[] {"mFavoritePeer", "mPersonalTopSellerPeer", "mItemPeer", "mProductPeer"}) {
            setStaticField(ProductsWidgetUpdateService.class, peer, null);
        }
    }

    /** The work queued for a service so far (not yet run). */
    public static List<Intent> queued(Class<? extends JobIntentService> serviceClass) {
        List<Intent> result = new ArrayList<>();
        for (Intent work : sQueued) {
            // Matches the exact class name, so work queued for a subclass or superclass of
            // serviceClass is not included.
            if (work.getComponent().getClassName().equals(serviceClass.getName())) {
                result.add(work);
            }
        }
        return result;
    }

    /** Runs the work queued for a service, oldest first; returns how many work items ran. */
    public static int runQueued(Class<? extends JobIntentService> serviceClass) {
        List<Intent> work = queued(serviceClass);
        // Removed before running, so work enqueued by the work itself stays queued for the next
        // call. With two items queued, where the first enqueues one more, the method returns 2 and
        // one item remains.
        sQueued.removeAll(work);
        for (Intent intent : work) {
            run(serviceClass, intent);
        }
        return work.size();
    }

    /** Creates the service, hands it the work intent (onHandleWork) and destroys it. */
    public static void run(Class<? extends JobIntentService> serviceClass, Intent work) {
        // A new service instance is built and created for each work item, as JobScheduler would
        // do.
        JobIntentService service = Robolectric.buildService(serviceClass).create().get();
        try {
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            // An exception thrown by the work arrives as InvocationTargetException and becomes
            // IllegalStateException. In that case onDestroy is not reached.
            onHandleWork.invoke(service, work);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        service.onDestroy();
    }

    public static void setStaticField(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver, because only static fields are set.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object staticField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver, because only static fields are read.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
