/*
 * Tests of the push message service and of Firebase's user-agent publisher. receive() hands the
 * shared message bundle to a freshly created MyFirebaseMessagingService and returns every
 * notification posted so far; tests add keys to the bundle before calling it. A data key is
 * expected to schedule a job and the notification keys to post a notification, each independently
 * of the other. The global version registrar is a process-wide singleton, so its set is cleared
 * after every test.
 */
package com.raltanor.flash.easyflashlight;

import android.app.*;
import android.app.job.*;
import android.os.Bundle;

import com.google.firebase.components.*;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.platforminfo.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
/** Push messages, and the user-agent publisher. */
public class PushMessageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final Bundle message = new Bundle();
    /**
     * Reflective handle on the registrar's private set, kept so tearDown can remove versions a
     * test registered.
     */
    private final Set<?> globalVersions = ReflectionHelpers.getField(GlobalLibraryVersionRegistrar.getInstance(), "infos");

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        // Every message comes from a topic; each test adds its own keys on top.
        message.putString("from", "/topics/news");
    }

    @After
    public void tearDown() {
        globalVersions.clear();
        TestSupport.resetAppState();
    }

    private List<Notification> receive() {
        // A new service per call, while the returned list holds all notifications posted in the
        // test, not just this message's.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dataMessageSchedulesJobThatRuns() throws Exception {
        // A data-only message: no notification is expected, and exactly one pending job.
        message.putString("offer", "42");
        assertTrue("no notification", receive().isEmpty());
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals("my-job-tag", job.getExtras().getString("tag"));
        // The assertion requires the job service to be declared with BIND_JOB_SERVICE.
        assertEquals("a device runs only jobs it may bind", "android.permission.BIND_JOB_SERVICE",
                app.getPackageManager().getServiceInfo(job.getService(), 0).permission);

        // The scheduler runs it: the service the job names, with the job's parameters.
        assertFalse("done at once", Robolectric.buildService(MyJobService.class).create().get().onStartJob(
                new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        // onStartJob returning false means the work is done synchronously, and its log line is the
        // evidence it ran.
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyJobService").get(0).msg);
    }

    @Test
    public void notificationMessageShowsNotificationOpeningMainScreen() throws Exception {
        // The gcm.n keys give the RemoteMessage a notification part; no title is sent, so the
        // title asserted below comes from the service.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "New themes are here");
        Notification shown = receive().get(0);
        assertTrue("no data, no job", jobs.getAllPendingJobs().isEmpty());
        assertEquals("FCM Message", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New themes are here", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.small_icon, shown.getSmallIcon().getResId());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Firing the content intent is expected to start the main screen.
        shown.contentIntent.send();
        assertEquals(Main2Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Adding a data key makes the message carry both parts, so the notification is posted
        // again and the job is scheduled.
        message.putString("offer", "42");
        assertEquals("both parts: the notification again", 1, receive().size());
        assertEquals("and the job", 1, jobs.getAllPendingJobs().size());
    }

    /** The publisher as Firebase's component runtime builds it from the registered versions. */
    private static String userAgent(String... namesAndVersions) {
        // Runnable::run delivers events on the calling thread; the runtime builds the publisher
        // from the components added here.
        ComponentRuntime.Builder runtime = ComponentRuntime.builder(Runnable::run).addComponent(DefaultUserAgentPublisher.component());
        // Arguments are taken as name and version pairs; an odd count throws on the last name.
        for (int i = 0; i < namesAndVersions.length; i += 2) {
            runtime.addComponent(LibraryVersionComponent.create(namesAndVersions[i], namesAndVersions[i + 1]));
        }
        return runtime.build().get(UserAgentPublisher.class).getUserAgent();
    }

    @Test
    public void userAgentListsRegisteredVersionsThenGlobalOnes() {
        // With no versions registered the user agent is empty.
        assertEquals("", userAgent());
        String agent = userAgent("fire-core", "20.2.0", "fire-iid", "21.1.0");
        // The order of registered components is not fixed, so either order is accepted.
        assertTrue(agent, agent.equals("fire-core/20.2.0 fire-iid/21.1.0") || agent.equals("fire-iid/21.1.0 fire-core/20.2.0"));
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("kotlin", "1.8");
        // Global versions follow the registered ones, so this order is exact.
        assertEquals("fire-core/20.2.0 kotlin/1.8", userAgent("fire-core", "20.2.0"));
    }
}
