/*
 * Helpers for the QuadaRix SDK tests. startBackend resets static SDK state by reflection, starts
 * VenueBackendStandIn on a data folder and points the SDK's network options at its base URL; the
 * tests call it before QuadaRix.initialize. await then drives deferred SDK work. It idles the
 * Robolectric main looper and runs every pending JobScheduler job itself, using a JobService built
 * by Robolectric and JobParameters that parameters builds reflectively.
 */
package com.quadarix.mapssdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import com.quadarix.backend.VenueBackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in on the test data set and runs the SDK's scheduled jobs as the system would. */
final class QuadaRixTestSupport {
    /** A fresh app process: the SDK singletons made for an earlier test's application are dropped. */
    static VenueBackendStandIn startBackend() throws Exception {
        // The data folder is the directory of venues.json on the test classpath.
        return startBackend(new File(QuadaRixTestSupport.class.getResource("/quadarix/venue/venues.json").toURI()).getParentFile());
    }

    /** As startBackend(), serving the data set files of folder. */
    static VenueBackendStandIn startBackend(File folder) throws Exception {
        // Clears the cache manager instance, its data sets, the WorkScheduler flag and the API key
        // left by an earlier test, so the next initialize starts fresh.
        ReflectionHelpers.setStaticField(MPDataSetCacheManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MPDataSetCacheManager.class, "dataSets", new java.util.HashMap<>());
        ReflectionHelpers.setStaticField(WorkScheduler.class, "initialized", false);
        ReflectionHelpers.setStaticField(QuadaRix.class, "apiKey", null);
        VenueBackendStandIn backend = new VenueBackendStandIn(folder, "demo");
        backend.start();
        MPNetworkOptions options = new MPNetworkOptions();
        // The SDK sends its requests to the backend's base URL.
        options.baseUrl = backend.baseUrl();
        QuadaRix.setNetworkOptions(options);
        return backend;
    }

    /** Idles the main looper and runs pending jobs until the condition holds (at most 20 s). */
    static boolean await(BooleanSupplier condition) throws Exception {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Polls every 20 ms for at most 20 s, and checks the condition after each round of looper
        // and job work.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                // Each job is cancelled before it runs so the next round does not run it again; a
                // job that schedules itself again shows up as pending once more.
                scheduler.cancel(job.getId());
                // Instantiates the job's JobService class by name through Robolectric; create()
                // runs its onCreate.
                JobService service = (JobService) Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
                // Binds before starting the job, as the system does with a JobService.
                service.onBind(new Intent());
                // The return value of onStartJob is not used.
                service.onStartJob(parameters(job.getId(), job.getExtras()));
            }
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up a JobParameters constructor reflectively and fills its arguments: the job id for
     * int, false for boolean, the extras for PersistableBundle, and null for everything else.
     */
    private static JobParameters parameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> c = null;
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            // Among constructors with more than one parameter, the last one in declaration order
            // is used.
            if (k.getParameterCount() > 1) c = k;
        }
        Object[] args = new Object[c.getParameterCount()];
        Class<?>[] types = c.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? jobId : types[i] == boolean.class ? false : types[i] == PersistableBundle.class ? extras : null;
        }
        c.setAccessible(true);
        JobParameters params = (JobParameters) c.newInstance(args);
        // The fields are also set directly, so the job id and extras are right whatever the
        // constructor did with its arguments.
        ReflectionHelpers.setField(params, "extras", extras);
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }
}
