package com.miritec.notificationreader.util;

/**
 * 时间格式化
 */
public final class TimeFormatter {

	/**
	 * Two digits with a leading zero, so 7 gives "07".
	 */
	public static String format(int value) {
		return String.format("%02d", value);
	}

}
