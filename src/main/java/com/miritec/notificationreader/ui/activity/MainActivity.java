/*
 * A settings screen for the notification reader. It has a switch that mirrors whether this package
 * is among the system's enabled notification listeners, rows that open the app-filter and Wi-Fi
 * screens, a headset-mode checkbox and a sleep-mode start time. The switch never grants access
 * itself; it only sends the user to a runtime permission request or to the system listener
 * settings, and onResume reads the system setting again so the switch follows what was chosen
 * there. Headset mode goes to CustomApplication's field and to default preferences. Sleep mode is
 * reloaded through SettingsStore by updateSleepModeViews, which also refreshes sleepHour and
 * sleepMinute for the checkbox guard and the time picker.
 */
package com.miritec.notificationreader.ui.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.util.SettingsStore;
import com.miritec.notificationreader.util.TimeFormatter;
import com.miritec.notificationreader.base.CustomApplication;

import java.util.Calendar;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.helper.PermissionHelper;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private RelativeLayout enableContainer = null;
    private Switch enableSwitch = null;

    private FrameLayout appFilterContainer;

    private RelativeLayout headsetModeContainer;
    private CheckBox headsetModeCheckBox;

    private RelativeLayout wifiModeContainer;

    private RelativeLayout sleepModeContainer;
    private TextView sleepModeDescription;
    private CheckBox sleepModeCheckBox;
    /**
     * Cached copy of the stored sleep flag, rewritten on each updateSleepModeViews call.
     */
    private boolean sleepModeEnabled;
    /**
     * -1 means no time is known yet. updateSleepModeViews overwrites both from SettingsStore, and
     * the sleep row falls back to the current time while either is -1.
     */
    int sleepHour = -1;
    int sleepMinute = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Widgets
        enableContainer = (RelativeLayout) findViewById(R.id.enable_container_rl);
        enableSwitch = (Switch) findViewById(R.id.enable_switch);
        appFilterContainer = (FrameLayout) findViewById(R.id.app_filter_container_fl);
        headsetModeContainer = (RelativeLayout) findViewById(R.id.headset_mode_container_rl);
        headsetModeCheckBox = (CheckBox) findViewById(R.id.headset_mode_cb);
        wifiModeContainer = (RelativeLayout) findViewById(R.id.wifi_mode_container_rl);
        sleepModeContainer = (RelativeLayout) findViewById(R.id.sleep_mode_container_rl);
        sleepModeDescription = (TextView) findViewById(R.id.sleep_mode_desc_tv);
        sleepModeCheckBox = (CheckBox) findViewById(R.id.sleep_mode_cb);

        // Register listeners
        enableContainer.setOnClickListener(this);
        // Checking the switch first makes sure the five runtime permissions are held. If any is
        // missing it only requests them, so the user must toggle again to reach listener settings.
        // Otherwise it opens listener settings unless access is already on. Unchecking opens the
        // same settings page only while access is still on, so it can be revoked there. The switch
        // state is not stored anywhere.
        enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {// 至少需要API 18
                        if (!EasyPermissions.hasPermissions(MainActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})) {
                            requestAppPermissions();
                        } else {
                            if (!isNotificationListenerEnabled()) {
                                Intent notificationListenerSettingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                                startActivity(notificationListenerSettingsIntent);
                            }
                        }

                    }
                    else {
                        // Below API 18 only this toast appears and the switch stays checked until
                        // the next onResume.
                        Toast.makeText(MainActivity.this, "手机的系统不支持此功能", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    if (isNotificationListenerEnabled()) {
                        Intent notificationListenerSettingsIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(notificationListenerSettingsIntent);
                    }
                }
            }
        });
        appFilterContainer.setOnClickListener(this);
        headsetModeContainer.setOnClickListener(this);
        // Updates the in-memory flag that the running app reads and persists it under
        // "is_headset_mode"; apply writes asynchronously.
        headsetModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CustomApplication application = CustomApplication.getInstance();
                application.headsetMode = isChecked;
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(application).edit();
                editor.putBoolean("is_headset_mode", isChecked);
                editor.apply();
            }
        });
        wifiModeContainer.setOnClickListener(this);
        sleepModeContainer.setOnClickListener(this);
        sleepModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // -1 marks an unset hour or minute. Checking the box while no time is stored is
                // undone with a toast, so the box cannot be checked before a time is picked; the
                // unchecking that this fires returns without a second toast.
                if (sleepHour < 0 || sleepMinute < 0) {
                    if (isChecked) {
                        buttonView.setChecked(false);
                        Toast.makeText(MainActivity.this, "请先设置休眠时间", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Reached only with a stored time, so the flag can be turned on or off here
                // without leaving sleep mode enabled with no time.
                SettingsStore.setSleepMode(MainActivity.this, isChecked);
                updateSleepModeViews();
            }
        });

        // Set after the listener is registered, so if the stored flag is true the listener runs
        // once and writes the same value back.
        headsetModeCheckBox.setChecked(CustomApplication.getInstance().headsetMode);

        // Runs after the sleep listener is attached. A checked state triggers that listener, which
        // stores the flag and calls this method again; the nested setChecked(true) changes
        // nothing, so the recursion stops there.
        updateSleepModeViews();

        // Asked on every creation while any of the five permissions is missing, using the same
        // list as the switch and requestAppPermissions.
        if (!EasyPermissions.hasPermissions(MainActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})) {
            requestAppPermissions();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the system state differs, setChecked fires the switch listener, but it opens
        // nothing. If access is on and permissions are held, checking skips the settings page. If
        // access is off, unchecking finds it disabled. Returning from settings therefore does not
        // loop.
        enableSwitch.setChecked(isNotificationListenerEnabled());
    }
    /**
     * Checks the box only when the flag is on and both hour and minute are at least 0. Otherwise
     * it shows the not-set text but never unchecks the box; unchecking is left to the listener.
     */
    final void updateSleepModeViews() {
        sleepModeEnabled = SettingsStore.isSleepMode(this);
        sleepHour = SettingsStore.getSleepModeHour(this);
        sleepMinute = SettingsStore.getSleepModeMinute(this);
        if (sleepModeEnabled && sleepHour >= 0 && sleepMinute >= 0) {
            sleepModeCheckBox.setChecked(true);
            sleepModeDescription.setText(TimeFormatter.format(sleepHour) + ":" + TimeFormatter.format(sleepMinute) + " 起开始休眠");
        } else {
            sleepModeDescription.setText("暂未设置");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_container_rl:
                // performClick toggles the switch, so the switch listener handles the row tap.
                enableSwitch.performClick();
                break;

            case R.id.app_filter_container_fl:
                startActivity(new Intent(this, AppFilterActivity.class));
                break;

            case R.id.headset_mode_container_rl:
                // Toggling through setChecked fires the headset listener, which saves the new
                // value.
                headsetModeCheckBox.setChecked(!headsetModeCheckBox.isChecked());
                break;

            case R.id.wifi_mode_container_rl:
                startActivity(new Intent(this, WifiFilterActivity.class));
                break;

            case R.id.sleep_mode_container_rl:
                // Seeds the picker with the stored time, e.g. 22:30. If either part is -1, it
                // seeds it with the current hour and minute instead.
                int hour = sleepHour;
                int minute = sleepMinute;
                if (hour == -1 || minute == -1) {
                    Calendar now = Calendar.getInstance();
                    hour = now.get(Calendar.HOUR_OF_DAY);
                    minute = now.get(Calendar.MINUTE);
                }
                // A 24-hour picker, so hourOfDay is 0–23. Confirming a time always turns sleep
                // mode on, then saves hour and minute with separate editors, and the refresh after
                // that checks the box and shows the time.
                TimePickerDialog picker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        SettingsStore.setSleepMode(MainActivity.this, true);
                        SharedPreferences.Editor hourEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        hourEditor.putInt("sleep_mode_hour_of_day", hourOfDay);
                        hourEditor.apply();
                        SharedPreferences.Editor minuteEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                        minuteEditor.putInt("sleep_mode_minute", minute);
                        minuteEditor.apply();
                        updateSleepModeViews();
                    }
                }, hour, minute, true);
                picker.show();
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions matches the result and calls onPermissionsGranted or onPermissionsDenied
        // below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Left empty, so a grant does not open listener settings on its own.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
    }

    /**
     * PermissionCallbacks callback receiving the denied perms. If any of them may no longer show a
     * rationale (denied for good), EasyPermissions' app-settings dialog opens with its own title
     * and message. An empty list shows nothing.
     */
    @Override
    public final void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        PermissionHelper<? extends Activity> helper = PermissionHelper.newInstance(this);
        boolean permanentlyDenied = false;
        for (String perm : perms) {
            if (!helper.shouldShowRequestPermissionRationale(perm)) {
                permanentlyDenied = true;
                break;
            }
        }
        if (permanentlyDenied) {
            new AppSettingsDialog.Builder(this).setTitle("权限申请")
                    .setRationale("为使应用正常运行，请到设置页中授予相关权限").build().show();
        }
    }


    /**
     * Splits the secure setting "enabled_notification_listeners" on ':' into flattened component
     * names. It returns true once any entry belongs to this package, whatever its service class.
     * For example "com.other/.S:<this package>/.X" is true on the second entry. An empty or
     * missing value, or entries that do not parse, yield false.
     */
    final boolean isNotificationListenerEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (null != cn && TextUtils.equals(pkgName, cn.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    final void requestAppPermissions() {
        // Uses request code 1. EasyPermissions shows the given rationale when the system calls for
        // one and reports back through onRequestPermissionsResult.
        EasyPermissions.requestPermissions(this, "为使应用正常运行，请授予相关权限", 1, new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"});
    }
}
