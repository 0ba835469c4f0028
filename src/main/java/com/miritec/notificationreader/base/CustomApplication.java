/*
 * Loads the user's settings from the default shared preferences into public fields when the
 * process starts, and other components read them through getInstance. Those fields are the
 * global-listen flag, the listened package names, headset mode, a device identifier and the
 * listened Wi-Fi names. On first launch it seeds the listened apps with WeChat if installed,
 * otherwise with this app's own package. The device identifier is built once and then stored for
 * reuse. The sets are in-memory copies, and only addListenedApp writes back.
 */
package com.miritec.notificationreader.base;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miritec.notificationreader.model.ListedEntry;
import com.miritec.notificationreader.util.CollectionUtils;
import com.miritec.notificationreader.util.PackageUtils;
import com.miritec.notificationreader.util.SettingsStore;
import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 应用实例
 */
public class CustomApplication extends Application {

    /**
     * Set in onCreate, so static access returns null before the platform has created the
     * application.
     */
    private static CustomApplication instance;

    /**
     * Read from "is_global_listened"; when true the notification monitor accepts every package
     * regardless of listenedApps.
     */
    public boolean listenGlobal = false;  // 用于标识是否全局监听
    public Set<String> listenedApps = new HashSet<>();
    public boolean headsetMode = false;
    /**
     * Prefixed by its source, such as "androidId-" plus the ID, or "customUuid-" plus a
     * millisecond timestamp when nothing else is available.
     */
    public String udid = null;
    /**
     * Names compared by the monitor against the current SSID; this class only reads them, never
     * saves them.
     */
    public Set<String> listenedWifis = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        listenGlobal = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_global_listened", false);
        // A copy of the stored set, which must not be changed in place. addListenedApp saves every
        // later addition back under the same key.
        listenedApps = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("listened_apps", new HashSet<String>()));
        // Defaults to true, so a missing key means first run; clearing it below makes the seeding
        // happen once per stored preferences.
        boolean isFirstInstalled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_first_installed", true);
        if (isFirstInstalled) {
            // 首次使用时，将微信（若已安装）或本应用加入到监听app列表里
            if (PackageUtils.hasWeChatInstalled(this)) {
                // addListenedApp both adds and saves, so the seeded package is persisted before
                // the first-run flag is cleared.
                addListenedApp("com.tencent.mm");
            } else {
                addListenedApp(getPackageName());
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("is_first_installed", false);
            editor.apply();
        }

        headsetMode = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("is_headset_mode", false);

        // An empty default sends startup into the generation branch; once saved, later starts
        // reuse the stored value.
        udid = PreferenceManager.getDefaultSharedPreferences(this).getString("udid", "");
        if (TextUtils.isEmpty(udid)) {
            String key = null;
            // Without the phone-state permission key stays null, so the chain moves on to the
            // Android ID.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE)) {
                key = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
            }
            if (!TextUtils.isEmpty(key) && !"000000000000000".equals(key)) {
                udid = "deviceId-" + key;
            } else if (!TextUtils.isEmpty((key = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID)) ) && !"9774d56d682e549c".equalsIgnoreCase(key)) {
                udid = "androidId-" + key;
            } else if (TextUtils.isEmpty((key = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getMacAddress()))) {
                udid = "customUuid-" + System.currentTimeMillis();
            } else {
                udid = "macAddress-" + key;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("udid", udid);
            editor.apply();
        }

        // Copied like listenedApps, so edits here never change the preferences.
        listenedWifis = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this)
                .getStringSet("listened_wifis", new HashSet<String>()));

        /**
         *  init bugly  这里第三个参数为是否开启调试模式,debug模式下可以打印bugly的log日志 .
         */
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

    public static CustomApplication getInstance() {
        return instance;
    }

    /**
     * Writes the whole set under "listened_apps" on every call; adding a duplicate leaves the set
     * unchanged but still saves it.
     */
    public final void addListenedApp(String packageName) {
        listenedApps.add(packageName);
        SettingsStore.saveListenedApps(this, listenedApps);
    }

    /**
     * Exact string match against the in-memory set, with no fresh read from preferences.
     */
    public final boolean isListenedApp(String packageName) {
        return listenedApps.contains(packageName);
    }

    /**
     * Builds a new list on each call with every entry enabled. It is empty when no networks are
     * stored, and its order follows the HashSet iteration order.
     */
    public final List<ListedEntry> getWifiEntries() {
        List<ListedEntry> wifiEntries = new ArrayList<>();
        if (!CollectionUtils.isEmpty(listenedWifis)) {
            for (String wifi: listenedWifis) {
                ListedEntry entry = new ListedEntry(wifi);
                entry.enabled = true;
                wifiEntries.add(entry);
            }
        }
        return wifiEntries;
    }

}
