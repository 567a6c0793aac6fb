/*
 * Builds the deck of cards for one tile set, either from an XML file on disk or from the built-in
 * promo tiles. loadTiles walks the XML with a pull parser. It creates a Tile at each tile element,
 * fills it from the child elements through startTag, and adds it twice at the tile's end tag.
 * loadPromoTiles does the same doubling for the promo list. Image and sound paths are built from
 * the bundle name and tileSetIdentifier, so the identifier has to be set before loadTiles runs.
 */
package com.telnono.talkcards.core.actors;

import android.util.Log;

import com.telnono.talkcards.core.TalkmemoryCore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TilesSet {
	
	private static final String TAG = TilesSet.class.getSimpleName();
	
	private String name;
	
	private boolean promo = false;
	
	private String tileSetIdentifier;
	
	private String description;
	
	private String pathToXML;
	
	/**
	 * Both loaders add each card twice, as itself and as a copy, while addTile and addTiles add
	 * exactly what they are given.
	 */
	private ArrayList<Tile> tilesSet;
	
	public TilesSet() {
		super();
		tilesSet = new ArrayList<Tile>();
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isPromo() {
		return promo;
	}
	
	public void setPromo(boolean promo) {
		this.promo = promo;
	}

	
	public String getTileSetIdentifier() {
		return tileSetIdentifier;
	}

	public void setTileSetIdentifier(String tileSetIdentifier) {
		this.tileSetIdentifier = tileSetIdentifier;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPathToXML() {
		return pathToXML;
	}
	
	public void setPathToXML(String pathToXML) {
		this.pathToXML = pathToXML;
	}

	public ArrayList<Tile> getDeck() {
		return tilesSet;
	}

	public void addTile(Tile tile) {
		tilesSet.add(tile);
	}
	
	public void addTiles(ArrayList<Tile> tiles) {
		tilesSet.addAll(tiles);
	}
	
	public void clearTiles() {
		tilesSet.clear();
	}
	
	public void loadTiles(String bundle, String pathToXML) {
		 // A relative path resolves against the process working directory, so callers should
		 // pass a full path. The file is closed when the parsing ends, or fails.
		 try (InputStream instream = new FileInputStream(pathToXML)) {
			 Tile t = null;
			 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			 factory.setNamespaceAware(true);
			 XmlPullParser xpp = factory.newPullParser();
			 xpp.setInput(instream, "UTF-8");
			
			 int eventType = xpp.getEventType();
		     
			 while (eventType != XmlPullParser.END_DOCUMENT) {
		      	if (eventType == XmlPullParser.START_DOCUMENT) {
		       	   Log.d(TAG, "Start document");
		         } else if(eventType == XmlPullParser.START_TAG) {
		            if (xpp.getName().equals("tile")) {
		               t = new Tile();
		            } else {
		               t = startTag(t, xpp, bundle);
		            }
		         } else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("tile")) {
		            // The tile and its copy are separate objects, so flipping one does not flip
		            // the other.
		            tilesSet.add(t);
		            tilesSet.add(t.copy());
		         }
		            
		         eventType = xpp.next();
		     }
		 } catch (Exception e) {
			 Log.e(TAG, String.valueOf(e.getMessage()));
		 }
	}
	
	/**
	 * Take <mainLanguage>dog</mainLanguage> as an example. At its start tag the parser moves on to
	 * the text "dog", which is stored. The caller's next() then lands on the element's end tag,
	 * which is not a tile end and is ignored. A name element sets the set's own name and leaves t
	 * untouched.
	 */
	private Tile startTag(final Tile t, XmlPullParser xpp, String bundle) throws XmlPullParserException, IOException {
	    String tagName = xpp.getName();
	    xpp.next();
	    
	    if (tagName.equals("pathToImage")) {
	    	// With bundle b, identifier s and text cat.png, the path becomes "/" + PATH_TO_BUNDLES
	    	// + "/b/s/cat.png", which is later appended to the external storage root.
	    	t.setImageResource("/" + TalkmemoryCore.PATH_TO_BUNDLES + "/" + bundle + "/" + this.tileSetIdentifier + "/" + xpp.getText() );
	    } else if (tagName.equals("mainLanguage")) {
	    	t.setMainLanguage(xpp.getText());
	    } else if (tagName.equals("secondLanguage")) {
	    	t.setSecondLanguage(xpp.getText());
	    } else if (tagName.equals("pathToSound")) {
	    	t.setSoundResource( "/" + TalkmemoryCore.PATH_TO_BUNDLES + "/" + bundle + "/" + this.tileSetIdentifier + "/" + xpp.getText());
	    } else if (tagName.equals("name")) {
	    	this.setName(xpp.getText());
	    }
		return t;
	}
	
	public void shuffle() {
		Collections.shuffle(tilesSet);
	}
	
	public void loadPromoTiles() {
		setPromo(true);
		for (Tile t: TalkmemoryCore.promoTiles) {
			tilesSet.add(t);
			tilesSet.add(t.copy());
		}
	}
}
