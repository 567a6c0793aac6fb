package com.telnono.talkcards.core.util;

import android.annotation.TargetApi;
import android.os.StrictMode;

/**
 * Class to filter SDK11 implementations from lower versions
 * 
 */
@TargetApi(9)
public class SDK11{
	/**
	 * Sets a thread policy that permits everything
	 */
	public static void noStrictMode(){
		// permitAll lifts every thread check, including disk and network access on the calling
		// thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
}
