package com.fw.gps.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadVoice {
	
	/**
	 * @param path
	 *            url地址
	 * @param dirname
	 *            本地目录名称
	 * @param filename
	 *            文件名称
	 * @return 0 下载成功，-1 下载失败，-2 文件已存在
	 */
	public static int downloadmp(String path, String dirname, String filename) {
		try {
			FileUtils fileUtils = new FileUtils();
			// Checks the same relative path the write uses, so an existing file returns -2 before
			// any network request.
			if (fileUtils.isFileExist(dirname + filename)) {
				return -2;
			}
			InputStream input = getInputStreamFromUrl(path);
			File resultFile = fileUtils.write2SDFromInput(dirname, filename,
					input);
			// Null when the file could not be created or the copy failed; the partial file is gone.
			if (resultFile == null) {
				input.close();
				return -1;
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	public static InputStream getInputStreamFromUrl(String path) throws MalformedURLException, IOException {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			return conn.getInputStream();
		}
}
