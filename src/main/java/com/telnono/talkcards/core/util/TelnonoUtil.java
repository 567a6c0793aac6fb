package com.telnono.talkcards.core.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Network helpers shared by the screens.
 *
 */
public class TelnonoUtil {

	private static final String TAG = TelnonoUtil.class.getSimpleName();

	/**
	 * Opens the document at the given URL.
	 *
	 * @param url The address of the XML document.
	 * @return The stream of the document, or null when it can't be read.
	 */
	public static InputStream retrieveXMLFromURL(String url) {
		try {
			// The caller must close the stream. Any I/O failure, a malformed URL included, gives
			// null rather than an exception.
			return new URL(url).openStream();
		} catch (IOException e) {
			Log.e(TAG, "Can't read " + url + ": " + e);
			return null;
		}
	}
}
