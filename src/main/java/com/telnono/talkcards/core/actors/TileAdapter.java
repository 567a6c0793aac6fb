/*
 * Binds a list of Tile cards to flipper views, each showing both language texts and the card
 * image. Cards are kept both in the adapter's own list and in the ArrayAdapter storage. getView,
 * getItem and getCount read only the own list, so a tile must be added through add to appear.
 */
package com.telnono.talkcards.core.actors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telnono.talkcards.enfr.R;

import java.util.ArrayList;

public class TileAdapter extends ArrayAdapter<Tile> {

	@SuppressWarnings("unused")
    private static final String TAG = TileAdapter.class.getSimpleName();
        
	/**
	 * Kept in step with the superclass storage only by add; inherited methods such as remove or
	 * clear do not touch this list.
	 */
	private ArrayList<Tile> items;
	
	private Tile item;
	
	private String bundle;
	
	private Context context;

	public TileAdapter(Context context, int textViewResourceId, String bundle) {
		super(context, textViewResourceId);
		items = new ArrayList<Tile>();
		item = new Tile();
		this.context = context;
		this.bundle = bundle;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {

		ViewFlipper v = (ViewFlipper) convertView;
 
        // A view is inflated only when none is handed in; a recycled convertView is filled in
        // again, as it may have shown a different position before.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (ViewFlipper) vi.inflate(R.layout.boardgame_tile_flipper, null);
        }
        // When the card is not null, every field of the view is rewritten, so a recycled view
        // drops the previous card's texts and image.
        item = items.get(position);
        if (item != null) {
             ((TextView) v.findViewById(R.id.tileMainLanguage)).setText(item.getMainLanguage());
             ((TextView) v.findViewById(R.id.tileSecondLanguage)).setText(item.getSecondLanguage());
             BitmapFactory.Options options = new BitmapFactory.Options();
             // File images are decoded at one eighth of each side to limit memory; promo images
             // use the resource as packaged.
             options.inSampleSize = 8;
             ImageView tileImage = null;
             
             if (item.isPromo()) {
	             tileImage = (ImageView) v.findViewById(R.id.tileImage);
	             tileImage.setImageResource(item.getImageResourceId());
             } else {
            	 tileImage = (ImageView) v.findViewById(R.id.tileImage);
	             
	             Bitmap myBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + item.getImageResource(),options);
	             tileImage.setImageBitmap(myBitmap);
             }
        }

        return v;
	}
	
	/**
	 * Appends to both lists. By default the superclass call also tells observers that the data
	 * changed.
	 */
	public void add(Tile item) {
		items.add(item);
		super.add(item);
	}
	
	
	public Tile getItem(int position) {
		return items.get(position);
	}

	public int getCount() {
		return items.size();
	}
	
}
