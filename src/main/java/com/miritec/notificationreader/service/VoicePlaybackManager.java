package com.miritec.notificationreader.service;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import com.miritec.notificationreader.base.CustomApplication;
import com.miritec.notificationreader.net.FileDownloader;
import com.miritec.notificationreader.util.SettingsStore;
import com.miritec.notificationreader.util.StoragePaths;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads speech audio for notifications and plays the files one at a time from a single
 * background thread.
 */
public class VoicePlaybackManager {

	private static final String TAG = VoicePlaybackManager.class.getSimpleName();

	/**
	 * Holds at most 50 files, and a file that arrives while it is full is dropped, since blocking
	 * the handler thread would also block the completions that drain it. The head stays queued
	 * while it plays and is removed only on completion, or when it can't be played.
	 */
	private LinkedBlockingQueue<PendingFile> pendingFiles = new LinkedBlockingQueue<PendingFile>(50);

	private Handler handler;
	private AudioManager audioManager = (AudioManager) CustomApplication.getInstance()
			.getSystemService(Context.AUDIO_SERVICE);

	private VoicePlaybackManager() {
		HandlerThread thread = new HandlerThread(VoicePlaybackManager.class.getSimpleName());
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	public static VoicePlaybackManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Type 1 requests speech for a notification, and any other type posts the content as a shared
	 * link. All work runs on the handler thread, so requests are serialized.
	 */
	public final void addTask(final String packageName, final String title, final String content,
							   final int type) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				File file = null;
				if (type == 1) {
					file = FileDownloader.getInstance().download(SettingsStore.getServerUrl(CustomApplication.getInstance()) + "/app/voice/i?title="
							+ URLEncoder.encode(title) + "&content=" + URLEncoder.encode(content)
							+ "&pkg=" + URLEncoder.encode(packageName) + "&udid=" + URLEncoder.encode(CustomApplication
							.getInstance().udid));
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("uri", URLEncoder.encode(content));
					params.put("subject", title);
					params.put("udid", CustomApplication.getInstance().udid);
					file = FileDownloader.getInstance().download(SettingsStore.getServerUrl(CustomApplication.getInstance()) + "/app/share", params);
				}
				if (file != null && file.length() > 0) {
					pendingFiles.offer(new PendingFile(file));
					// The head stays queued while playing, so size 1 after adding a file is taken
					// to mean the new file is the only one and nothing is playing yet. Otherwise,
					// completion of the current file starts the next one.
					if (pendingFiles.size() == 1) {
						playNext();
					}
				}
			}
		});
	}

	private AudioManager.OnAudioFocusChangeListener focusListener =
			new AudioManager.OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
				}
			};

	private void playNext() {
		PendingFile pf = pendingFiles.peek();
		if (pf != null) {
			playVoice(pf.file);
		}
	}

	private void playVoice(final File file) {
		MediaPlayer player = null;
		try {
			player = new MediaPlayer();
			AudioAttributes attrs = new AudioAttributes.Builder().setContentType(
					AudioAttributes.CONTENT_TYPE_MUSIC).build();
			player.setAudioAttributes(attrs);
			player.setOnCompletionListener(completionListener);
			player.setDataSource(file.getPath());
			player.prepare();
			if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
											   AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				player.start();
				return;
			}
		} catch (Exception e) {
			// Handled below, as for denied focus.
		}
		// Focus was denied or the file can't be played, so no completion will come: release the
		// player and drop the head here instead, then go on with the next file.
		if (player != null) {
			player.release();
		}
		pendingFiles.poll();
		playNext();
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public final void onCompletion(MediaPlayer mp) {
			// 只保留最近修改的10个语音文件
			List<File> files = Arrays.asList(new File(StoragePaths.path).listFiles());
			if (files != null && files.size() > 0) {
				// Sorted newest first, so entries at index 10 and above are the older files
				// deleted below, except those still queued to play.
				Collections.sort(files, new FileAgeComparator(VoicePlaybackManager.this));
			}
			for (int i = 0; i < files.size(); i++) {
				if (i >= 10 && !isPending(files.get(i))) {
					files.get(i).delete();
				}
			}
			// This player is released here because playVoice creates a new one for each file.
			mp.stop();
			mp.reset();
			mp.release();
			audioManager.abandonAudioFocus(focusListener);
			// The finished head is dropped only now, which keeps the size-1 check in addTask
			// meaningful.
			pendingFiles.poll();
			playNext();
		}
	};

	private boolean isPending(File file) {
		for (PendingFile pf : pendingFiles) {
			if (pf.file.equals(file)) {
				return true;
			}
		}
		return false;
	}

	static final class PendingFile {
		File file;

		private PendingFile(File file) {
			this.file = file;
		}
	}

	static final class SingletonHolder {
		private static final VoicePlaybackManager INSTANCE = new VoicePlaybackManager();
	}

}
