/*
 * Tests CustomApplication's start-up state: the default listened app seeded on first launch, the
 * udid kept across launches and listened apps written to disk. relaunch builds a second
 * application over the running one's base context. It therefore reads the same preference storage,
 * which makes it a stand-alone check of what was really saved.
 */
package com.miritec.notificationreader.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.miritec.notificationreader.util.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CustomApplicationTest {

    /** Launches the app once more in the same process, as Android does after a restart. */
    public static CustomApplication relaunch() {
        // The same base context gives the new instance the same preference files as the instance
        // Robolectric created.
        final Context base = RuntimeEnvironment.getApplication().getBaseContext();
        CustomApplication app = new CustomApplication() {
            {
                // attachBaseContext is protected, so it is called from an instance initializer of
                // an anonymous subclass.
                attachBaseContext(base);
            }
        };
        app.onCreate();
        return app;
    }

    @Test
    public void firstLaunchSeedsThisAppOnceAndKeepsTheUdid() {
        // The instance Robolectric created for this test has run its first launch on empty
        // storage.
        CustomApplication app = CustomApplication.getInstance();
        assertTrue(app.isListenedApp("com.miritec.notificationreader"));
        String udid = app.udid;

        app.listenedApps.remove("com.miritec.notificationreader");
        // The change is saved before relaunching. The second launch must see the app missing,
        // which shows the seed is added once and not on every launch.
        SettingsStore.saveListenedApps(app, app.listenedApps);
        CustomApplication again = relaunch();
        assertEquals(udid, again.udid);
        assertFalse(again.isListenedApp("com.miritec.notificationreader"));
    }

    @Test
    public void anAppAddedAfterARestartIsWrittenToDisk() throws Exception {
        CustomApplication app = CustomApplication.getInstance();
        // Flushes pending apply writes from start-up so they cannot land after the write this test
        // checks.
        QueuedWork.waitToFinish();
        relaunch().addListenedApp("com.example.chat");
        QueuedWork.waitToFinish();
        // The default preferences file is named after the package with "_preferences.xml".
        File prefs = new File(app.getDataDir(), "shared_prefs/" + app.getPackageName() + "_preferences.xml");
        assertTrue(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("com.example.chat"));
    }

    @Test
    public void firstLaunchSeedsWeChatWhenInstalled() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(CustomApplication.getInstance().getPackageManager()).installPackage(weChat);
        // commit clears storage synchronously, so the relaunch behaves like a first launch.
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getInstance()).edit().clear().commit();

        CustomApplication app = relaunch();
        assertTrue(app.isListenedApp("com.tencent.mm"));
        // With WeChat installed, the seed is WeChat and this app is not added.
        assertFalse(app.isListenedApp("com.miritec.notificationreader"));
    }
}
