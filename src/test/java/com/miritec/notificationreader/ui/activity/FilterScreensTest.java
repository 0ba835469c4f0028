/*
 * Tests the Wi-Fi and app filter screens. AsyncTasks run inline, and the main looper is idled
 * after setup so their results reach the lists. The tests check the rows, toggle ticks and then
 * relaunch the application to show the choices were saved.
 */
package com.miritec.notificationreader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.base.CustomApplicationTest;
import com.miritec.notificationreader.model.ListedEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterScreensTest {

    @Before
    public void runTasksAtOnce() {
        // Runs each task's background work on the calling thread. Its result is still posted to
        // the main looper, which is why each test idles it after setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A scan result with only the network name and signal level set.
     */
    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScreenListsSavedThenNearbyStrongestFirstAndStoresTicks() {
        CustomApplication app = CustomApplication.getInstance();
        app.listenedWifis.add("Home");
        // Cafe appears twice (-60 and -70), one name is blank, Home is both saved and nearby, and
        // Office is the strongest at -40.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                scanResult("Cafe", -60), scanResult("", -30), scanResult("Home", -50),
                scanResult("Office", -40), scanResult("Cafe", -70)));

        WifiFilterActivity activity = Robolectric.buildActivity(WifiFilterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.wifi_list_lv);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ListedEntry) adapter.getItem(i)).name);
        }
        // The expected order puts the saved Home first, then nearby networks by strength: Office
        // at -40, then Cafe at -60. The blank name and the second Cafe are gone, and Home is not
        // repeated.
        assertEquals(Arrays.asList("Home", "Office", "Cafe"), names);

        // getView with a null convertView inflates a new row, so each call binds a fresh CheckBox.
        CheckBox home = (CheckBox) adapter.getView(0, null, list);
        assertTrue(home.isChecked());
        // Unticking Home removes it and saves, and ticking Cafe adds it, so only Cafe should
        // survive the relaunch.
        home.setChecked(false);
        CheckBox cafe = (CheckBox) adapter.getView(2, null, list);
        assertEquals("Cafe", cafe.getText().toString());
        cafe.setChecked(true);
        assertEquals(Arrays.asList("Cafe"), new ArrayList<>(CustomApplicationTest.relaunch().listenedWifis));
    }

    @Test
    public void appScreenTicksInstalledAppsAndReadsEveryApp() {
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // nonLocalizedLabel gives loadLabel a fixed label, so the row can be found by its text.
        chat.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(CustomApplication.getInstance().getPackageManager()).installPackage(chat);

        AppFilterActivity activity = Robolectric.buildActivity(AppFilterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.app_list_lv);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i).toString());
        }
        int chatRow = labels.indexOf("Chat");
        // The app's own row is ticked because first launch seeds this package.
        int ownRow = labels.indexOf("通知朗读");
        assertFalse(list.isItemChecked(chatRow));
        assertTrue(list.isItemChecked(ownRow));

        // performItemClick toggles the row before calling the listener. Chat becomes ticked and is
        // added, and the app's own row becomes unticked and is removed.
        list.performItemClick(null, chatRow, chatRow);
        list.performItemClick(null, ownRow, ownRow);
        ((CheckBox) activity.findViewById(R.id.global_listen_cb)).setChecked(true);
        assertTrue(CustomApplication.getInstance().listenGlobal);

        // The relaunch reads the stored values, which proves all three changes were saved, not
        // just changed in memory.
        CustomApplication restarted = CustomApplicationTest.relaunch();
        assertTrue(restarted.isListenedApp("com.example.chat"));
        assertFalse(restarted.isListenedApp("com.miritec.notificationreader"));
        assertTrue(restarted.listenGlobal);
    }
}
