/*
 * A "notificationreader" folder under the public Downloads directory, fixed at class load.
 */
package com.miritec.notificationreader.util;

import android.os.Environment;

/**
 * 存储路径集合
 */
public final class StoragePaths {

	public static final String path = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getPath() + "/" + "notificationreader";

}
