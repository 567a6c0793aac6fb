/*
 * Holds one card: two language texts, an image and a sound named either by resource ID or by path,
 * and flags for face-up state and promo origin. The promo flag picks the image source. When it is
 * set, packaged resources are used by ID; otherwise files under the external storage root are
 * used. createView builds the card's flipper view, and setExpertMode later hides or shows parts of
 * that view. Ordering and equality look only at mainLanguage.
 */
package com.telnono.talkcards.core.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telnono.talkcards.enfr.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class Tile implements Comparable<Tile>{
	
	/**
	 * Path appended directly to the external storage root, so it is expected to begin with a
	 * slash.
	 */
	private String imageResource;
	
	private String soundResource;
	
	private int soundResourceId;
	
	private String mainLanguage;
	
	private String secondLanguage;
	
	private int imageResourceId;
	
	private boolean flipped;
	
	private boolean promo;


	public String getImageResource() {
		return imageResource;
	}

	public void setImageResource(String  imageResource) {
		this.imageResource = imageResource;
	}

	public String getSoundResource() {
		return soundResource;
	}

	public void setSoundResource(String soundResource) {
		this.soundResource = soundResource;
	}

	public int getSoundResourceId() {
		return soundResourceId;
	}

	public void setSoundResourceId(int soundResourceId) {
		this.soundResourceId = soundResourceId;
	}

	
	public String getMainLanguage() {
		return mainLanguage;
	}

	public void setMainLanguage(String mainLanguage) {
		this.mainLanguage = mainLanguage;
	}

	public String getSecondLanguage() {
		return secondLanguage;
	}

	public void setSecondLanguage(String secondLanguage) {
		this.secondLanguage = secondLanguage;
	}

	public int getImageResourceId() {
		return imageResourceId;
	}

	public void setImageResourceId(int imageResourceId) {
		this.imageResourceId = imageResourceId;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}
	
	public boolean isPromo() {
		return promo;
	}

	public void setPromo(boolean promo) {
		this.promo = promo;
	}

	@Override
	public int compareTo(Tile another) {
		// Two cards with the same mainLanguage compare as equal, so a card and its copy sort next
		// to each other.
		return mainLanguage.compareTo(another.getMainLanguage());
	}

	/**
	 * The copy carries every field except flipped, so it always starts with flipped false.
	 */
	public Tile copy() {
		Tile tile = new Tile();
		tile.setImageResource(imageResource);
		tile.setSoundResource(soundResource);
		tile.setImageResourceId(imageResourceId);
		tile.setSoundResourceId(soundResourceId);
		tile.setPromo(promo);
		tile.setMainLanguage(mainLanguage);
		tile.setSecondLanguage(secondLanguage);
		return tile;
	}
	
	@Override
	public boolean equals(Object o) {
		Tile aux = (Tile) o;
		return mainLanguage.equals(aux.getMainLanguage());
	}

	/**
	 * Opens the image bytes: for promo cards, a raw resource by ID; otherwise, the file at the
	 * storage root plus imageResource, which throws FileNotFoundException when the file is absent.
	 */
	public InputStream getInputStream(Context c) throws FileNotFoundException {
		if (isPromo()) {
			return c.getResources().openRawResource(imageResourceId);
		} else {
			return new FileInputStream(Environment.getExternalStorageDirectory() + imageResource);
		}
	}	
	
	public ViewFlipper createView(Context context, boolean pictures, boolean text, boolean sound) {
		 
		 // With all three modes off, text is forced on so the card still shows its words.
		 if (!sound && !pictures && !text)
			 text = true;
		 
		 LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 ViewFlipper viewFlipper = (ViewFlipper) inflater.inflate(R.layout.boardgame_tile_flipper, null);
		 LinearLayout ll = (LinearLayout) viewFlipper.findViewById(R.id.second);
		 ll.setBackgroundColor(Color.WHITE);
	     ((TextView) viewFlipper.findViewById(R.id.tileMainLanguage)).setText(text ? this.getMainLanguage() : "");
	     ((TextView) viewFlipper.findViewById(R.id.tileSecondLanguage)).setText(text ? this.getSecondLanguage() : "");
	     
	     ImageView tileImage = (ImageView) viewFlipper.findViewById(R.id.tileImage);
	     
	     if (pictures) {
	    	 tileImage.setVisibility(View.VISIBLE);
	    	 
	    	 if (this.isPromo()) {
			     tileImage.setImageResource(this.getImageResourceId());
			 } else {
				 BitmapFactory.Options options = new BitmapFactory.Options();
				 // Decodes at one eighth of the width and height to save memory; for example, an
				 // 800 by 600 file gives a 100 by 75 bitmap.
				 options.inSampleSize = 8;

				 Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + this.getImageResource(),options);

		         tileImage.setImageBitmap(myBitmap);
			 }
	     } else
	    	 tileImage.setVisibility(View.GONE);

		return viewFlipper;
	}	
	
	/**
	 * Expert mode hides both texts and the image. INVISIBLE rather than GONE keeps their layout
	 * space, so the card does not change size. Without expert mode, each part shows only if its
	 * mode flag is on.
	 */
	public static void setExpertMode(ViewFlipper v, boolean expertModeOn, boolean pictures, boolean text, boolean sound) {
		((TextView) v.findViewById(R.id.tileMainLanguage)).setVisibility(expertModeOn || !text ? View.INVISIBLE : View.VISIBLE);
		((TextView) v.findViewById(R.id.tileSecondLanguage)).setVisibility(expertModeOn || !text ? View.INVISIBLE : View.VISIBLE);
		((ImageView) v.findViewById(R.id.tileImage)).setVisibility(expertModeOn || !pictures ? View.INVISIBLE : View.VISIBLE);
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.second);
		// The background goes back to white when expert mode is turned off.
		ll.setBackgroundColor(expertModeOn ? Integer.MAX_VALUE : Color.WHITE);
	}
}
