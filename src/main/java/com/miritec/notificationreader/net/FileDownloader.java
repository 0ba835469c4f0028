package com.miritec.notificationreader.net;

import com.miritec.notificationreader.util.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Saves the body of an HTTP response as a new file in StoragePaths.path.
 */
public final class FileDownloader {

	private static final FileDownloader INSTANCE = new FileDownloader();

	private FileDownloader() {
	}

	public static FileDownloader getInstance() {
		return INSTANCE;
	}

	public File download(String url) {
		return download(url, null);
	}

	/**
	 * With params, POSTs them as a form body, each value encoded and null values left out;
	 * without, GETs the url. Returns null when the request fails or the answer is not 200.
	 */
	public File download(String url, Map<String, String> params) {
		File file = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (param.getValue() != null) {
						body.append(body.length() > 0 ? "&" : "").append(param.getKey()).append('=')
								.append(URLEncoder.encode(param.getValue(), "UTF-8"));
					}
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			File dir = new File(StoragePaths.path);
			dir.mkdirs();
			file = File.createTempFile("voice-", ".wav", dir);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return file;
		} catch (IOException e) {
			if (file != null) {
				file.delete();
			}
			return null;
		}
	}

}
