package com.telnono.talkcards.core.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Utility class aimed to calculate device-oriented ad hoc variables 
 * 
 */  
public class DeviceUtil{

	/**
	 * If dpi threshold is higher than this number, it is considered tablet
	 */
	public final static int TABLET_MIN_DP_WEIGHT=600;

	/**
	 * If threshold is defined, it avoids recalculation of tablet detection
	 */
	private static Boolean isTablet=null;

	/**
	 * Returns if the hosting device is a tablet
	 * 
	 * @param context The context in which the action happens.
	 * @return True if the smallest screen side is at least TABLET_MIN_DP_WEIGHT dp, false if not.
	 */
	public static boolean isTablet(Context context) {
		// The result is cached for the whole process, so later calls ignore rotation and a
		// different context.
		if(isTablet==null){
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			int dp;
			if(metrics.widthPixels<metrics.heightPixels){
				// The smaller side decides, so orientation does not matter. Example: 1200x1920 px
				// at density 2.0 gives 600 dp, a tablet.
				dp=(int) (metrics.widthPixels / metrics.density);
			}
			else{
				dp=(int) (metrics.heightPixels/ metrics.density);
			}
			isTablet=dp>=TABLET_MIN_DP_WEIGHT;
		}
		return isTablet; 
	}
	/**
	 * Returns twice the display density of this device.
	 * 
	 * @param context The context in which the action happens
	 * @return double The calculated density
	 */
	public static float getDoubleDensity(Context context) {
		return 2*context.getResources().getDisplayMetrics().density;
	}
}
