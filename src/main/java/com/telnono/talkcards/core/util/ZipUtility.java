/*
 * Extracts a bundle archive from external storage into that bundle's folder under the bundles
 * path. unzipTempBundle reads the temp archive entry by entry and checks each target path with
 * isInsideDirectory before writing. It creates directories for folder entries and parent
 * directories for files, then copies each file's bytes in 2048-byte chunks. Any exception stops
 * extraction and returns false, and entries already written stay on disk.
 */
package com.telnono.talkcards.core.util;

import android.os.Environment;
import android.util.Log;

import com.telnono.talkcards.core.TalkmemoryCore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The utility to unzip bundle archives.
 *
 */
public class ZipUtility {

	/**
	 * Debugging tag
	 */
	private static final String TAG = ZipUtility.class.getName();

	
	/**
	 * Unzip a compressed bundle in the correct directory
	 * 
	 * @param bundleId The id of the bundle to unzip
	 * @return true when every entry was unzipped
	 */
	public static boolean unzipTempBundle(String bundleId) {
		Log.e(TAG,"Entering unzip utility");
		// The archive sits at the external storage root; for example, bundle id 7 reads
		// temp_7.temp.
		String zipPath= Environment.getExternalStorageDirectory().getPath()+"/"+"temp_"+bundleId+".temp";
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				String path=Environment.getExternalStorageDirectory()+"/"+TalkmemoryCore.PATH_TO_BUNDLES+"/bundle"+
						bundleId+"/";
				String filename = ze.getName();
				// Entries whose canonical path leaves the bundle folder, such as one named ../x,
				// are skipped rather than written.
				if (!isInsideDirectory(new File(path), new File(path+filename))) {
					Log.e(TAG,"Skipping entry outside bundle folder: "+filename);
					continue;
				}
				// Directory entries only need their directories created
				if (ze.isDirectory()) {
					File fmd = new File(path+filename);
					fmd.mkdirs();
					continue;
				}
				File fileR = new File(path+filename);
				String fname = fileR.getName();

				String path2=fileR.toString();
				int left=  fname.length();
				int tot = path2.length();
				// Cuts the file name off the full path, leaving the parent directory; for example,
				// .../bundle7/img/a.png becomes .../bundle7/img/.
				path2=path2.substring(0, tot-left);

				File fileR2 = new File(path2);
				fileR2.mkdirs();

				File fmd = new File(fileR2,fname);
				FileOutputStream fout = new FileOutputStream(fmd);

				try (BufferedOutputStream bufout = new BufferedOutputStream(fout,2048)) {
					byte[] buffer = new byte[2048];
					int read = 0;
					// A return of -1 marks the end of the current entry, not of the whole archive.
					while( (read = zis.read(buffer, 0, buffer.length)) != -1 ) {
						bufout.write(buffer, 0, read);
					}
					bufout.flush();
				}
				zis.closeEntry();
			}
			Log.e(TAG,"Exiting unzip utility");
			return true;
		}
		catch(Exception e){
			Log.e(TAG,String.valueOf(e.getMessage()));
			e.printStackTrace();
			return false;
		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// Adding the separator stops a sibling folder such as bundle70 from matching bundle7.
		return target.equals(base) || target.startsWith(base + File.separator);
	}
}
