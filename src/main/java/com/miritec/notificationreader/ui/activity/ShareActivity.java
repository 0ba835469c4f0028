package com.miritec.notificationreader.ui.activity;

import android.os.Bundle;
import androidx.core.app.ShareCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import com.miritec.notificationreader.R;
import com.miritec.notificationreader.util.UrlUtils;
import com.miritec.notificationreader.service.VoicePlaybackManager;

/**
 * Share target with no lasting UI: it finishes in onCreate in every case. An http link is passed
 * to VoicePlaybackManager.addTask; other shared text gets a not-a-URL toast. Non-share intents
 * close silently.
 */
public class ShareActivity extends AppCompatActivity {
    private static final String TAG = "ShareActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ShareCompat.IntentReader reader = ShareCompat.IntentReader.from(this);
        if (reader.isShareIntent()) {
            String url = UrlUtils.extractUrl(reader);
            String title = reader.getSubject();
            if (UrlUtils.isHttpUrl(url)) {
                VoicePlaybackManager.getInstance().addTask(null, title, url, 2);
                Toast.makeText(this, "【" + url + "】正在读取内容...", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "【" + url + "】不是URL", Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }
}
