package eu.symevia.sds.client.service.upload;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import eu.symevia.sds.client.SdsConstants;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Observes taken photos and videos and starts an upload the client is allowed
 * to upload taken photos/videos. Only used on Android 7 and newer.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class CameraObserver extends JobService {

    private static final String LOG_TAG = CameraObserver.class.getSimpleName();

    /**
     * Built once per process.
     */
    private static final JobInfo JOB_INFO = createJobInfo();

    private static JobInfo createJobInfo() {
        JobInfo.Builder builder = new JobInfo.Builder(
                SdsConstants.JobIds.CAMERA_OBSERVER, new ComponentName("de.m.net", CameraObserver.class.getName()));

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Changes to items below the images URI also trigger the job.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(images,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

        return builder.build();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());

        Intent intent = new Intent(this, CameraUploadService.class);
        intent.setAction(CameraUploadService.ACTION_START);
        startService(intent);

        // schedule the observer job again after 1 second
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // A content-trigger job is dropped once it has run, so without rescheduling no further
        // photos would be noticed.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                schedule(CameraObserver.this);
            }
        }, 1, TimeUnit.SECONDS);
        // The delayed task still runs; then the executor's thread ends.
        executor.shutdown();

        // The work has been handed to CameraUploadService, so returning false marks this job run
        // as complete.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.v(LOG_TAG, "onStopJob " + params.getJobId());
        // No retry is requested. The next trigger comes from the job that onStartJob rescheduled.
        return false;
    }

    /**
     * Schedules a job to observe the camera.
     * @param context Context to use.
     */
    public static void schedule(Context context) {
        // JobScheduler.schedule with an existing id would replace the pending job and its
        // triggers, so it is only called when the job is not pending.
        if (!isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.schedule(JOB_INFO);
            Log.d(LOG_TAG, "Camera observer job scheduled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job already scheduled.");
        }
    }

    /**
     * Cancels the camera observer job.
     * @param context Context to use.
     */
    public static void cancel(Context context) {
        if (isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.cancel(SdsConstants.JobIds.CAMERA_OBSERVER);
            Log.d(LOG_TAG, "Camera observer job was canceled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job was already canceled.");
        }
    }

    private static boolean isScheduled(Context context) {
        boolean isScheduled = false;

        JobScheduler js = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        if (jobs != null) {
            for (JobInfo job : jobs) {
                if (job.getId() == SdsConstants.JobIds.CAMERA_OBSERVER) {
                    isScheduled = true;
                    break;
                }
            }
        }

        return isScheduled;
    }
}
