/*
 * Tests MainActivity: the permission request at start, the master switch that opens notification
 * listener settings and follows the enabled listeners list on resume, the headset row, the sleep
 * time picker, denied permissions, and the rows that open the filter screens.
 */
package com.miritec.notificationreader.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.base.CustomApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity must request these five in exactly this order, because the test compares them
     * as a list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void masterSwitchAsksForPermissionsThenOpensListenerSettings() {
        // setup runs the activity through create, start and resume, and the permission request is
        // made during that.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Switch enableSwitch = activity.findViewById(R.id.enable_switch);
        assertFalse(enableSwitch.isChecked());

        // With all permissions granted, clicking the row goes past the permission check and opens
        // the listener settings.
        shadowOf(CustomApplication.getInstance()).grantPermissions(PERMISSIONS);
        activity.findViewById(R.id.enable_container_rl).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // Colon-separated component names in which this app's service is listed after another
        // app's.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                "other.app/.Listener:com.miritec.notificationreader/.service.NotificationMonitorService");
        enableSwitch.setChecked(false);
        // Resuming reads the setting again and turns the switch on, even though it was forced off
        // just before.
        controller.pause().resume();
        assertTrue(enableSwitch.isChecked());
    }

    @Test
    public void headsetRowTogglesAndStoresTheMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the row toggles the box, which updates the flag and stores "is_headset_mode".
        activity.findViewById(R.id.headset_mode_container_rl).performClick();
        assertTrue(CustomApplication.getInstance().headsetMode);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_headset_mode", false));
        ((CheckBox) activity.findViewById(R.id.headset_mode_cb)).setChecked(false);
        assertFalse(CustomApplication.getInstance().headsetMode);
    }

    @Test
    public void sleepTimeIsPickedShownRefusedWhenUnsetAndCleared() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView description = activity.findViewById(R.id.sleep_mode_desc_tv);
        CheckBox sleepCheckBox = activity.findViewById(R.id.sleep_mode_cb);
        assertEquals("暂未设置", description.getText().toString());
        sleepCheckBox.setChecked(true);
        // Ticking with no time set is refused: the box goes back off and a toast asks for a time.
        assertFalse(sleepCheckBox.isChecked());
        assertEquals("请先设置休眠时间", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.sleep_mode_container_rl).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 7 and 5 are each formatted to two digits, giving "07:05".
        assertEquals("07:05 起开始休眠", description.getText().toString());
        // Choosing a time ticks the box without the user touching it.
        assertTrue(sleepCheckBox.isChecked());

        sleepCheckBox.setChecked(false);
        assertEquals("暂未设置", description.getText().toString());
        // Unticking removes the stored hour and resets the description.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("sleep_mode_hour_of_day"));
    }

    @Test
    public void permissionsDeniedForGoodOpenTheAppSettingsDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        // With a rationale due for READ_PHONE_STATE, that denial is not permanent, so no settings
        // dialog opens.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[2], true);
        activity.onPermissionsDenied(1, Arrays.asList(PERMISSIONS[2]));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The other four permissions have no rationale, so they count as permanently denied and
        // EasyPermissions opens its settings dialog through its holder activity.
        activity.onPermissionsDenied(1, Arrays.asList(PERMISSIONS));
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterRowsOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each filter row starts the activity for its own screen.
        activity.findViewById(R.id.app_filter_container_fl).performClick();
        assertEquals(AppFilterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.wifi_mode_container_rl).performClick();
        assertEquals(WifiFilterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
