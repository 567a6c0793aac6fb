/*
 * Supplies square image views for a Gallery from an array of drawable resource IDs, drawing the
 * one at the selected position larger. The constructor picks both sizes by device type and reads
 * the item background from the gallery style. setSelected only changes which position getView
 * enlarges, so the gallery has to rebuild its views before the change shows.
 */
package com.telnono.talkcards.core.actors;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.telnono.talkcards.core.util.DeviceUtil;
import com.telnono.talkcards.enfr.R;

public class ImageAdapter extends BaseAdapter {
	
	/**
	 * Position drawn at the larger size; it starts at 0, so the first image is enlarged until
	 * setSelected is called.
	 */
	private int 				    selected;
	
	private ImageView             imageView = null;
	
	private int                   UNSELECTED_SIZE;
	
	private int                   SELECTED_SIZE;
	
	private Context               context;
	
		
	int                           galleryItemBackground;
	
	private Integer[]             images;
	
	public ImageAdapter(Context context,Integer[] images ) {
		this.UNSELECTED_SIZE = DeviceUtil.isTablet(context)? 120 : 40;
		this.SELECTED_SIZE = DeviceUtil.isTablet(context)? 150 : 45;
		this.context     = context;
		TypedArray attr  = context.obtainStyledAttributes(R.styleable.default_gallery);
		// Reads index 0 of the styleable array, giving 0 when the theme does not set it; this read
		// has to come before the recycle call below.
		galleryItemBackground = attr.getResourceId(0,0);
		this.images = images;
		attr.recycle();
	}
	
	public void setSelected(int selected) {
		this.selected = selected;
	}

	public int getCount() {
		return images.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView != null) 
			imageView = (ImageView) convertView;
		else
			imageView = new ImageView(context);
		
		// Both sizes are multiplied by this factor, so with a factor of 2.0 a selected phone item
		// is 90 by 90 pixels and an unselected one 80 by 80.
		float scale = DeviceUtil.getDoubleDensity(context);
		imageView.setImageResource(images[position]);
		if (position == selected)
			imageView.setLayoutParams(new Gallery.LayoutParams((int)(SELECTED_SIZE * scale), (int)(SELECTED_SIZE * scale)));
		else
			imageView.setLayoutParams(new Gallery.LayoutParams((int)(UNSELECTED_SIZE * scale), (int)(UNSELECTED_SIZE * scale)));
			
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setBackgroundResource(galleryItemBackground);
		return imageView;
	}
}
