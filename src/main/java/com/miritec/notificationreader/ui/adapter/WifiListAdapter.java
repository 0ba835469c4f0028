/*
 * Shows one CheckBox row per ListedEntry, ticked from entry.enabled. Toggling a row writes the
 * flag back to its entry, adds the network's name to CustomApplication.listenedWifis or removes
 * it, and saves the whole collection through SettingsStore.
 */
package com.miritec.notificationreader.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.model.ListedEntry;
import com.miritec.notificationreader.util.SettingsStore;

import java.util.List;

/**
 * Wi-Fi 列表适配器: one check box a network, ticked while it is in CustomApplication.listenedWifis.
 */
public class WifiListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept as given and read on every call, so changes the caller makes to this list show up in
     * the rows.
     */
    public List<ListedEntry> listedEntries;

    public WifiListAdapter(Context context, List<ListedEntry> listedEntries) {
        this.context = context;
        this.listedEntries = listedEntries;
    }

    @Override
    public int getCount() {
        return listedEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return listedEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    /**
     * Ticking or unticking a row updates its entry and the stored set of chosen networks.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of item_wifi must itself be a CheckBox, because both a recycled and a fresh
        // view are cast directly.
        CheckBox checkBox = (CheckBox) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_wifi, parent, false));
        final ListedEntry entry = listedEntries.get(position);
        // Cleared first so that setChecked while rebinding a recycled row does not fire the
        // previous entry's listener and change that network's choice.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(entry.name);
        checkBox.setChecked(entry.enabled);
        // Each bind attaches a new listener that captures this row's entry, not the one the view
        // showed before.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CustomApplication app = CustomApplication.getInstance();
                entry.enabled = isChecked;
                if (isChecked) {
                    app.listenedWifis.add(entry.name);
                } else {
                    app.listenedWifis.remove(entry.name);
                }
                // Saved on every toggle, so a restart keeps the ticks.
                SettingsStore.saveListenedWifis(app, app.listenedWifis);
            }
        });
        return checkBox;
    }
}
