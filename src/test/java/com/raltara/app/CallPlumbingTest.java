package com.raltara.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import com.raltanor.flash.easyflashlight.TestSupport;
import com.raltanor.flash.easyflashlight.service.CallSyncService;
import com.raltara.model.ThemeItem;
import com.raltara.service.CallNotificationListener;
import com.raltara.service.keep.SuspensionService;
import com.raltara.theme2.ThemePaths;
import com.raltara.ui.activity.presenter.ThemePresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallPlumbingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitStartupWork();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestSupport.resetAppState();
    }

    @Test
    public void belowApi26StartKeepsProcessAliveWithStickyService() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        String url = ThemePaths.flashVideoUrl;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"status\":0}"));
        ThemePaths.flashVideoUrl = server.url("/themes").toString();
        shadowOf(app).clearStartedServices();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            ((MainApplication) app).startBackgroundWork();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            TestSupport.awaitStartupWork();
            ThemePaths.flashVideoUrl = url;
            server.shutdown();
        }
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SuspensionService.class.getName(), started.getComponent().getClassName());
        assertNotNull("declared", app.getPackageManager().getServiceInfo(started.getComponent(), 0));
        SuspensionService service = Robolectric.buildService(SuspensionService.class, started).create().get();
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
    }

    @Test
    public void appStartAddsSyncAccountWithSyncOn() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        Account[] found = {};
        for (int i = 0; i < 100 && found.length == 0; i++) {
            Thread.sleep(50);
            found = accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE);
        }
        assertEquals(1, found.length);
        assertEquals(1, ContentResolver.getIsSyncable(found[0], ContactsContract.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(found[0], ContactsContract.AUTHORITY));
        CallSyncService.setupSyncAccount(app);
        assertEquals("added once", 1, accounts.getAccountsByType(CallSyncService.ACCOUNT_TYPE).length);

        // What a device needs to accept the account: an authenticator and a sync adapter of that type.
        ComponentName component = new ComponentName(app, CallSyncService.class);
        ServiceInfo info = app.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
        assertEquals(CallSyncService.ACCOUNT_TYPE, xmlAttribute(info.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME), "accountType"));
        int syncXml = info.metaData.getInt("android.content.SyncAdapter");
        assertEquals(CallSyncService.ACCOUNT_TYPE, xmlAttribute(syncXml, "accountType"));
        assertEquals(ContactsContract.AUTHORITY, xmlAttribute(syncXml, "contentAuthority"));
        for (String action : new String[]{AccountManager.ACTION_AUTHENTICATOR_INTENT, "android.content.SyncAdapter"}) {
            Intent bind = new Intent(action).setPackage(app.getPackageName());
            assertEquals(action, component, app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo.getComponentName());
            assertNotNull(action, Robolectric.buildService(CallSyncService.class, bind).create().get().onBind(bind));
        }
    }

    private String xmlAttribute(int xml, String name) throws Exception {
        XmlResourceParser parser = app.getResources().getXml(xml);
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        return parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    }

    @Test
    public void appIsListedAsNotificationListenerOnceEnabled() {
        List<ResolveInfo> listeners = app.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0);
        assertEquals(1, listeners.size());
        ServiceInfo listener = listeners.get(0).serviceInfo;
        assertEquals(CallNotificationListener.class.getName(), listener.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", listener.permission);
        assertTrue(listener.exported);

        ThemePresenter presenter = new ThemePresenter(new ThemeItem());
        assertFalse(presenter.isNotificationListenerEnabled());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                listener.getComponentName().flattenToString());
        assertTrue(presenter.isNotificationListenerEnabled());
    }
}
