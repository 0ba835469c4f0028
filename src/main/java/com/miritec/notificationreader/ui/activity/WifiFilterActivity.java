/*
 * Lists the saved Wi-Fi entries followed by networks seen in the last system scan. WifiScanTask
 * runs the work off the main thread when the screen opens. It marks saved entries that are in
 * range and gathers the other SSIDs as nearby entries sorted by signal strength. It returns saved
 * plus nearby as one list, and onPostExecute hides the loading text and fills or refreshes the
 * WifiListAdapter.
 */
package com.miritec.notificationreader.ui.activity;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.model.ListedEntry;
import com.miritec.notificationreader.ui.adapter.WifiListAdapter;
import com.miritec.notificationreader.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiFilterActivity extends AppCompatActivity {
    private ListView wifiListView;
    private TextView loadingText;
    private WifiListAdapter wifiAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_filter);
        this.setTitle("Wifi 模式");
        wifiListView = (ListView) findViewById(R.id.wifi_list_lv);
        loadingText = (TextView) findViewById(R.id.loading_tv);
        // Runs once per creation and reads only the cached scan results; no new scan is started.
        new WifiScanTask().execute();
    }

    /**
     * A task for scanning Wi-Fi.
     */
    final class WifiScanTask extends AsyncTask<Void, Void, List<ListedEntry>> {
        @Override
        protected final List<ListedEntry> doInBackground(Void... params) {
            CustomApplication app = CustomApplication.getInstance();
            // The type field is set on the objects this list holds, so saved entries carry the
            // in-range mark after the task.
            List<ListedEntry> wifis = app.getWifiEntries();
            List<ListedEntry> nearby = new ArrayList<ListedEntry>();
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Holds the results of the most recent scan. One SSID can appear once per access
            // point, and results with an empty SSID are skipped.
            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (!CollectionUtils.isEmpty(scanResults)) {
                for (ScanResult result : scanResults) {
                    if (!TextUtils.isEmpty(result.SSID)) {
                        ListedEntry entry = new ListedEntry(result.SSID);
                        // Duplicates are detected through ListedEntry's equals, so a repeated SSID
                        // keeps the level of its first result, not the strongest one.
                        if (nearby.contains(entry)) {
                            continue;
                        }
                        // A saved network in range gets type 1 but no level and stays out of
                        // nearby, so it is listed only once, in the saved part.
                        if (wifis.contains(entry)) {
                            int index = wifis.indexOf(entry);
                            wifis.get(index).type = 1;
                        } else {
                            entry.type = 1;
                            entry.level = result.level;
                            nearby.add(entry);
                        }
                    }
                }
            }
            Collections.sort(nearby, new Comparator<ListedEntry>() {
                @Override
                public int compare(ListedEntry o1, ListedEntry o2) {
                    // Strongest first. For levels -40 and -70, compare(-40, -70) is -70 - (-40) =
                    // -30, so -40 comes first.
                    return o2.level - o1.level;
                }
            });
            // Saved entries always come before nearby ones, and only the nearby part is sorted.
            List<ListedEntry> entries = new ArrayList<ListedEntry>();
            entries.addAll(wifis);
            entries.addAll(nearby);
            return entries;
        }

        @Override
        protected final void onPostExecute(List<ListedEntry> entries) {
            loadingText.setVisibility(View.GONE);
            // The first result builds the adapter. A later run would swap its list and notify it
            // rather than attach a new adapter.
            if (wifiAdapter == null) {
                wifiAdapter = new WifiListAdapter(WifiFilterActivity.this, entries);
                wifiListView.setAdapter(wifiAdapter);
            } else {
                wifiAdapter.listedEntries = entries;
                wifiAdapter.notifyDataSetChanged();
            }
        }
    }
}
