/*
 * Orders files newest first by last-modified time, returning 0 for equal times; the stored manager
 * takes no part in comparing.
 */
package com.miritec.notificationreader.service;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator<File> {

	final VoicePlaybackManager manager;

	FileAgeComparator(VoicePlaybackManager manager) {
		this.manager = manager;
	}

	@Override
	public final int compare(File f1, File f2) {
		if (f1.lastModified() < f2.lastModified()) {
			return 1;
		} else if (f1.lastModified() == f2.lastModified()) {
			return 0;
		} else {
			return -1;
		}
	}

}
