/*
 * Lets the user pick the apps whose notifications are read. The top check box mirrors
 * CustomApplication.listenGlobal and stores it under "is_global_listened". The multiple-choice
 * list stays empty until AppScanTask finishes. Its onPostExecute then installs the labels as rows,
 * swaps in the matching package names and ticks each row whose package
 * CustomApplication.isListenedApp accepts. A row click maps its position to packageNames and adds
 * or removes that package. So packageNames and the adapter's labels must keep the same order.
 */
package com.miritec.notificationreader.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses the apps whose notifications are read: every app, or the ticked installed ones.
 * Collecting the installed apps runs off the main thread in AppScanTask.
 */
public class AppFilterActivity extends AppCompatActivity {
    private ListView appListView;
    /**
     * Starts empty and is replaced in onPostExecute. Row i of the list is package i here. No
     * adapter is set before then, so no row click can index into the empty list.
     */
    private List<String> packageNames = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_filter);
        this.setTitle("应用过滤");
        final CustomApplication app = CustomApplication.getInstance();
        CheckBox globalListenCheckBox = (CheckBox) findViewById(R.id.global_listen_cb);
        // The stored flag is shown before the listener is attached, so this first setChecked does
        // not write the preference back.
        globalListenCheckBox.setChecked(app.listenGlobal);
        globalListenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.listenGlobal = isChecked;
                // The in-memory flag changes at once, while apply writes the preference
                // asynchronously.
                PreferenceManager.getDefaultSharedPreferences(app).edit()
                        .putBoolean("is_global_listened", isChecked).apply();
            }
        });
        appListView = (ListView) findViewById(R.id.app_list_lv);
        appListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String packageName = packageNames.get(position);
                // In CHOICE_MODE_MULTIPLE the ListView has already toggled the row before calling
                // this, so the checked state is the new choice.
                if (appListView.isItemChecked(position)) {
                    app.addListenedApp(packageName);
                } else {
                    // Removal edits the shared list in place and then saves the whole list.
                    // Without the save, a restart would bring the package back.
                    app.listenedApps.remove(packageName);
                    SettingsStore.saveListenedApps(app, app.listenedApps);
                }
            }
        });
        new AppScanTask().execute();
    }

    /**
     * A task for listing the installed apps, as package names and labels.
     */
    final class AppScanTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Filled on the background thread and read on the main thread only in onPostExecute, after
         * doInBackground has returned.
         */
        private final List<String> names = new ArrayList<String>();

        @Override
        protected final List<String> doInBackground(Void... params) {
            PackageManager pMgr = getPackageManager();
            List<String> labels = new ArrayList<String>();
            // Flags 0 list every installed package, system ones included. Names and labels are
            // appended together, so index i matches in both lists.
            for (PackageInfo pkgInfo : pMgr.getInstalledPackages(0)) {
                names.add(pkgInfo.packageName);
                labels.add(pkgInfo.applicationInfo.loadLabel(pMgr).toString());
            }
            return labels;
        }

        @Override
        protected final void onPostExecute(List<String> labels) {
            // Swapped before the adapter is set, so every row position already points at its own
            // package when the rows appear.
            packageNames = names;
            appListView.setAdapter(new ArrayAdapter<String>(AppFilterActivity.this,
                    android.R.layout.simple_list_item_multiple_choice, labels));
            for (int i = 0; i < names.size(); i++) {
                appListView.setItemChecked(i, CustomApplication.getInstance().isListenedApp(names.get(i)));
            }
        }
    }
}
