/*
 * End-to-end tests that post notifications or share links and check that a WAV is downloaded and
 * played. The voice server runs in its own JVM from stubs/VoiceServer.java on a free port. A JDK
 * HttpServer serves one page for the share test. Before each test, the server address is stored,
 * created media players are recorded and the storage folder is emptied. playedFile drains the
 * playback thread, finds the one started player, matches its source to a saved file, checks its
 * RIFF header and completes it.
 */
package com.miritec.notificationreader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.ui.activity.ShareActivity;
import com.miritec.notificationreader.util.SettingsStore;
import com.miritec.notificationreader.util.StoragePaths;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs against the voice server's stand-in in stubs/, started here. VoicePlaybackManager is one
 * per process, so every test ends with its queue played out.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingAloudTest {
    private static java.lang.Process voiceServer;
    private static HttpServer pageServer;
    private static int voicePort;
    /**
     * Iteration works on a snapshot, so a player created while playedFile loops over the list
     * cannot disturb the loop.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        // Binding to port 0 picks a free port, which is released at once so the child process can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            voicePort = socket.getLocalPort();
        }
        // The JDK's java launcher runs the single source file directly, with all its output going
        // to a log file.
        voiceServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VoiceServer.java",
                String.valueOf(voicePort)).redirectErrorStream(true)
                .redirectOutput(new File("target/voice-server.log")).start();
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageServer.createContext("/page.html", exchange -> {
            byte[] body = "<html><body><p>今天天气很好</p></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pageServer.start();
        // Polls the voice port every 200 ms until it accepts a connection. After 60 seconds the
        // last connection failure is rethrown.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket probe = new Socket("127.0.0.1", voicePort)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @AfterClass
    public static void stopServers() {
        voiceServer.destroy();
        pageServer.stop(0);
    }

    @Before
    public void pointAtTheStandIn() {
        // commit writes synchronously, so the service reads this address on the very next post.
        PreferenceManager.getDefaultSharedPreferences(CustomApplication.getInstance()).edit()
                .putString("server_url", "http://127.0.0.1:" + voicePort).commit();
        // Every source reports 60 seconds of audio with no preparation delay, so prepare succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // listFiles returns null when the folder does not exist yet.
        File[] old = new File(StoragePaths.path).listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
    }

    private static void post(String pkg, String title, CharSequence text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
        // Each call creates a fresh service and hands it a notification with id 1, the test's own
        // uid and post time 0.
        Robolectric.setupService(NotificationMonitorService.class).onNotificationPosted(new StatusBarNotification(
                pkg, pkg, 1, null, Process.myUid(), 0, notification, UserHandle.getUserHandleForUid(0), null, 0));
    }

    private static Object playback(String field) throws Exception {
        // Reads a private field of the playback singleton through reflection.
        Field declared = VoicePlaybackManager.class.getDeclaredField(field);
        declared.setAccessible(true);
        return declared.get(VoicePlaybackManager.getInstance());
    }

    /** Runs the task on the playback thread after the work already posted there; false if it hangs. */
    private static boolean onPlaybackThread(Runnable task) throws Exception {
        // The handler runs posts in order, so the latch counts down only after all work queued
        // before this post has run.
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) playback("handler")).post(() -> {
            task.run();
            done.countDown();
        });
        return done.await(60, TimeUnit.SECONDS);
    }

    /** Checks that exactly one player is started and plays a saved WAV, then finishes it. */
    private File playedFile() throws Exception {
        // An empty task drains everything queued so far before the players are inspected.
        assertTrue(onPlaybackThread(() -> { }));
        List<ShadowMediaPlayer> started = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                started.add(player);
            }
        }
        // Players completed earlier are no longer in STARTED, so exactly one means only the
        // current file is playing.
        assertEquals(1, started.size());
        File played = null;
        for (File file : new File(StoragePaths.path).listFiles()) {
            // Compares each saved file, turned into a DataSource, with the player's source. The
            // last match wins.
            played = DataSource.toDataSource(file.getPath()).equals(started.get(0).getDataSource()) ? file : played;
        }
        assertNotNull(played);
        // "RIFF" is the first four bytes of every WAV file.
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOf(Files.readAllBytes(played.toPath()), 4));
        // Completion runs on the playback thread, as a real player's would, so the manager can go
        // on to the next queued file.
        assertTrue(onPlaybackThread(started.get(0)::invokeCompletionListener));
        return played;
    }

    @Test
    public void notificationOnAChosenWifiIsReadAndOnlyTenFilesStay() throws Exception {
        CustomApplication app = CustomApplication.getInstance();
        app.listenedWifis.add("Home");
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        File dir = new File(StoragePaths.path);
        dir.mkdirs();
        // Ten old files, old0 the oldest at 100 s ago and old9 at 91 s ago.
        for (int i = 0; i < 10; i++) {
            File old = new File(dir, "old" + i + ".wav");
            old.createNewFile();
            old.setLastModified(System.currentTimeMillis() - 100000 + i * 1000);
        }

        post(app.getPackageName(), "张三", "晚上一起吃饭");
        File played = playedFile();
        // Ten old files plus the new one make eleven. Ending with ten shows exactly one file, the
        // oldest, was removed.
        assertEquals(10, dir.listFiles().length);
        assertTrue(played.exists());
        assertTrue(!new File(dir, "old0.wav").exists() && new File(dir, "old1.wav").exists());
    }

    @Test
    public void filteredOrTextlessNotificationsPlayNothing() throws Exception {
        CustomApplication app = CustomApplication.getInstance();
        String pkg = app.getPackageName();
        // This package was never chosen, so nothing is read.
        post("com.example.other", "李四", "没有选这个应用");
        app.headsetMode = true;
        post(pkg, "李四", "没有耳机");
        app.headsetMode = false;
        app.listenedWifis.add("Home");
        post(pkg, "李四", "不在所选 Wifi");
        app.listenedWifis.clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("sleep_mode_hour_of_day", 0).putInt("sleep_mode_minute", 0).commit();
        // Each earlier post is blocked by one filter: app choice, headset mode, Wi-Fi choice,
        // sleep time, and finally empty text.
        post(pkg, "李四", "休眠时间");
        SettingsStore.setSleepMode(app, false);
        post(pkg, "李四", "");

        post(pkg, "李四", "这条会读");
        playedFile();
        // One file shows that none of the filtered posts downloaded anything.
        assertEquals(1, new File(StoragePaths.path).listFiles().length);
    }

    @Test
    public void playbackGoesOnAfterDeniedFocusAFailedFileAndAFailedDownload() throws Exception {
        String pkg = CustomApplication.getInstance().getPackageName();
        ShadowAudioManager audio = shadowOf((AudioManager) playback("audioManager"));
        // The first post is denied audio focus. The next one has a source that cannot be prepared,
        // because the provider returns null.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        post(pkg, "王五", "正在通话");
        assertTrue(onPlaybackThread(() -> { }));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        post(pkg, "王五", "放不了的文件");
        assertTrue(onPlaybackThread(() -> { }));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // A post with no title and styled text.
        post(pkg, null, new SpannableString("没有标题的样式文字"));
        assertTrue(onPlaybackThread(() -> { }));
        post(pkg, "王五", "");
        // The final check needs exactly one started player, so none of the earlier attempts may
        // still be playing.
        playedFile();
    }

    @Test
    public void aBurstBeyondTheQueueKeepsPlayingEveryQueuedFile() throws Exception {
        String pkg = CustomApplication.getInstance().getPackageName();
        // Fifty-one posts but fifty plays: the test expects the queue to keep fifty, so nothing is
        // left for the next test.
        for (int i = 0; i < 51; i++) {
            post(pkg, "赵六", "第" + i + "条");
        }
        for (int i = 0; i < 50; i++) {
            playedFile();
        }
    }

    @Test
    public void sharedLinkIsReadAndTextWithoutLinkIsRefused() throws Exception {
        Intent noLink = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "没有链接");
        Robolectric.buildActivity(ShareActivity.class, noLink).setup();
        // Text with no link is refused with a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("不是URL"));
        Intent attachment = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/note.txt"));
        Robolectric.buildActivity(ShareActivity.class, attachment).setup();
        // A share carrying only a stream has no text, so the toast shows null inside the brackets.
        assertEquals("【null】不是URL", ShadowToast.getTextOfLatestToast());

        String link = "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/page.html";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "天气").putExtra(Intent.EXTRA_TEXT, "看看【" + link + "】");
        Robolectric.buildActivity(ShareActivity.class, share).setup();
        assertEquals("【" + link + "】正在读取内容...", ShadowToast.getTextOfLatestToast());
        playedFile();
        // Only the page's spoken WAV is left in storage.
        assertEquals(1, new File(StoragePaths.path).listFiles().length);
    }
}
