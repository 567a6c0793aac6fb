package com.telnono.talkcards.core.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telnono.talkcards.core.actors.TilesSetBundle;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * The bundles DB helper to interact with the table of bundles in local storage.
 *
 */
public class BundlesDBOpenHelper extends SQLiteOpenHelper{

	/**
	 * Params for DB
	 */
	public static final String KEY_ID="id";
	public static final String KEY_BUNDLE_ID="bundle_id";
	public static final String KEY_BUNDLE_NAME="bundle_name";
	public static final String KEY_BUNDLE_DESCRIPTION="bundle_description";
	public static final String KEY_BUNDLE_CHECK="bundle_check";
	/**
	 * Name for the table
	 */
	private static final String DATABASE_NAME = "Talkmemory_bundles";
	public static final String TABLE_NAME = "bundles";
	private static final int DATABASE_VERSION = 1;
	private static final String BUNDLES_TABLE_CREATE =
            "CREATE TABLE "+TABLE_NAME+" ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_BUNDLE_ID + " TEXT, "
            + KEY_BUNDLE_NAME+" TEXT, "
            + KEY_BUNDLE_CHECK+" TEXT, "
            + KEY_BUNDLE_DESCRIPTION+" TEXT);";

	/**
	 * Prefix standards
	 */
	public static final String DEVICE_ID_TELEPHONY = "T";
	public static final String DEVICE_ID_SIM = "S";
	public static final String DEVICE_ID_MAC = "M";
	public static final String DEVICE_ID_ANDROID = "A";

	/**
	 * Constructor
	 * @param context The context
	 */
	public BundlesDBOpenHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(BUNDLES_TABLE_CREATE);
    }

    /**
     * Version 1 has no migrations; raising DATABASE_VERSION without filling this in leaves the old
     * schema in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a new database register into the bundles table.
     *
     * @param act   The host activity.
     * @param bundle The bundle to be registered in the database.
     */
    public void registerBundle(Activity act, TilesSetBundle bundle){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(KEY_BUNDLE_ID, bundle.getBundleId());
        values.put(KEY_BUNDLE_NAME, bundle.getName());
        values.put(KEY_BUNDLE_DESCRIPTION, bundle.getDescription());
        // The check column stores the device-bound hash computed by md5(Activity, TilesSetBundle),
        // not anything read from the bundle itself.
        values.put(KEY_BUNDLE_CHECK, md5(act,bundle));
        db.beginTransaction();
        // Nothing stops duplicates here; findBundle is the only lookup by bundle id, so callers
        // must check it first to keep one row per bundle.
        db.insert(TABLE_NAME, null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Computes the check code for this device and bundle
     * @param act The activity.
     * @param bundle The bundle.
     * @return The hashed code.
     */
    public String md5(Activity act,TilesSetBundle bundle){
        // The check code binds the bundle to this device: device id, bundle id and a fixed suffix
        // are hashed together, so a check copied from another device will not match.
        String res = getUniqueDeviceID(act)+bundle.getBundleId()+"s|sD!rfew3dsfr43";
        res = md5(res);
        return res;
    }

    /**
     * Computes the MD5 hash of the given text as a hex string
     *
     */
    private String md5(String s) {
        // A null input gives a null hash, which is then stored as the check value.
        if (s == null) {
          return null;
        }

        MessageDigest digest;
        try {
          digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
          throw new RuntimeException("Error obtaining Message Digest");
        }

        // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
        // that charset.
        digest.update(s.getBytes());
        // Convert the binary digest into regular ascii
        String hash = new BigInteger(1, digest.digest()).toString(16);
        // Pad front with a 0 if the length is odd
        if (hash.length() % 2 != 0) {
          // Only one zero is added, so a digest starting with two or more zero nibbles still
          // yields fewer than 32 characters.
          hash = "0" + hash;
        }

        return hash;

    }

    /**
     * Gets a list of the registered bundles.
     *
     * @return The list of bundles.
     */
    public ArrayList<TilesSetBundle> getBundleList() {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(TABLE_NAME,
                                 new String[] { KEY_ID, KEY_BUNDLE_ID, KEY_BUNDLE_NAME,KEY_BUNDLE_DESCRIPTION,KEY_BUNDLE_CHECK },
                                 null,null, null, null, null);
        ArrayList<TilesSetBundle> bundleList = new ArrayList<TilesSetBundle>();

        if (cursor.moveToFirst()) {
            do {
                TilesSetBundle bd= new TilesSetBundle();
                // The check column is queried but never copied into the returned bundles.
                bd.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                bd.setName(cursor.getString(cursor.getColumnIndex(KEY_BUNDLE_NAME)));
                bd.setDescription(cursor.getString(cursor.getColumnIndex(KEY_BUNDLE_DESCRIPTION)));
                bd.setBundleId(cursor.getString(cursor.getColumnIndex(KEY_BUNDLE_ID)));
                bundleList.add(bd);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        db.close();

        return bundleList;
    }

    /**
     * Finds a bundle in the database
     * @param bundle The bundle to find
     * @return True if the bundle is in the database. False otherwise.
     */
    public boolean findBundle(Activity act,TilesSetBundle bundle) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean found=false;
        String selectQuery = "select * from "+TABLE_NAME +" where "+KEY_BUNDLE_ID+"= ?";
        // Matches on bundle id only, so any row, including a duplicate, counts as found; the
        // Activity argument is not used.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{bundle.getBundleId()});

        if (cursor.moveToFirst()) {
            found=true;
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        db.close();

        return found;
    }
    
    /**
	 * Generates the device key
	 * @param activity The current activity
	 * @return The unique device id
	 */
	public static String getUniqueDeviceID(Activity activity){
		// Returns null when the activity is null or every source gives null. A prefix marks which
		// source won.
		String uniqueDeviceID = null;
		if(activity!=null){
			final TelephonyManager telephonyManager 	  = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
			WifiManager wim 							  = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			//1 compute IMEI on telephone
			if(telephonyManager != null){
				// The IMEI is tried first, then the SIM serial, then ANDROID_ID; each later source
				// is used only when the earlier ones gave null.
				uniqueDeviceID = telephonyManager.getDeviceId();
				if(uniqueDeviceID != null){ 
					// The prefix keeps ids from different sources apart even when the raw values
					// are equal.
					uniqueDeviceID = DEVICE_ID_TELEPHONY+uniqueDeviceID.trim();
				}
			}
			//2 compute SIM serial on telephone
			if(uniqueDeviceID == null && telephonyManager != null){
				uniqueDeviceID = telephonyManager.getSimSerialNumber();
				if (uniqueDeviceID != null){
					uniqueDeviceID = DEVICE_ID_SIM + uniqueDeviceID.trim();
				}
			}
			//3 compute ANDROID ID on telephone(not reliable)
			if (uniqueDeviceID == null) {
				uniqueDeviceID = Settings.Secure.getString(activity.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				if (uniqueDeviceID != null) {
					uniqueDeviceID = DEVICE_ID_ANDROID + uniqueDeviceID.trim();
				}
			}
		}
		return uniqueDeviceID;
	}
}
