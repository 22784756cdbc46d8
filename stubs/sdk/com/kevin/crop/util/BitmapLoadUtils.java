// Stand-in for com.kevin.crop.util.BitmapLoadUtils of the crop library com.kevin:crop (not
// served): only close(Closeable), which accepts null and swallows the IOException.
package com.kevin.crop.util;

import java.io.Closeable;
import java.io.IOException;

public class BitmapLoadUtils {

	private BitmapLoadUtils() {
	}

	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored, as in the library
		}
	}
}
