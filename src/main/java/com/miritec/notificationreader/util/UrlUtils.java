package com.miritec.notificationreader.util;

import androidx.core.app.ShareCompat;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URL相关工具类
 */
public final class UrlUtils {

	public static String extractUrl(ShareCompat.IntentReader intent) {
		String url = null;
		try {
			String str = intent.getText().toString();
			// Without "http", indexOf gives -1 and substring throws, so the catch leaves url null;
			// null text fails the same way.
			url = str.substring(str.indexOf("http"));
			String[] controls = new String[] {"，", "。", " ", "【", "】", "（", "）"};
			for (String control : controls) {
				if (url.contains(control)) {
					url = url.substring(0, url.indexOf(control));
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return url;
	}

	public static boolean isHttpUrl(String url) {
		if (url == null) {
			return false;
		}
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return false;
		}
		// Rejects strings that parse but have no host, such as relative paths or "mailto:"
		// addresses.
		if (uri.getHost() == null) {
			return false;
		}
		return uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https");
	}

}
