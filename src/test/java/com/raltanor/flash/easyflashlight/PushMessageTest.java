package com.raltanor.flash.easyflashlight;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private Application app;
    private JobScheduler jobs;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        app = RuntimeEnvironment.getApplication();
        jobs = app.getSystemService(JobScheduler.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    private void receive(Bundle message) {
        message.putString("from", "/topics/news");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void dataMessageSchedulesJobThatRuns() throws Exception {
        Bundle message = new Bundle();
        message.putString("offer", "42");
        receive(message);
        assertTrue("no notification", shadowOf(notifications).getAllNotifications().isEmpty());

        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size());
        JobInfo job = pending.get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals("my-job-tag", job.getExtras().getString("tag"));
        assertEquals("a device runs only jobs whose service it may bind", "android.permission.BIND_JOB_SERVICE",
                app.getPackageManager().getServiceInfo(job.getService(), 0).permission);

        // The scheduler's run of the job: the service the job names, with the job's parameters.
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        assertFalse("done at once", service.onStartJob(new android.app.job.JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyJobService").get(0).msg);
    }

    @Test
    public void notificationMessageShowsNotificationOpeningMainScreen() throws Exception {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "New themes are here");
        receive(message);
        assertTrue("no data, no job", jobs.getAllPendingJobs().isEmpty());

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("FCM Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New themes are here", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        notification.contentIntent.send();
        assertEquals(Main2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        message.putString("offer", "42");
        receive(message);
        assertEquals("both parts: a job too", 1, jobs.getAllPendingJobs().size());
        assertEquals("the same notification again", 1, shadowOf(notifications).getAllNotifications().size());
    }
}
