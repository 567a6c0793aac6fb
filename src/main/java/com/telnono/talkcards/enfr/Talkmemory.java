/*
 * Configures the English-French edition of the shared core game when the class loads. A static
 * block picks the language pair, sets the licensing key and builds the promo tiles from image,
 * sound and phrase resources.
 */
package com.telnono.talkcards.enfr;

import com.telnono.talkcards.core.TalkmemoryCore;
import com.telnono.talkcards.core.actors.Tile;

import java.util.ArrayList;
import java.util.List;

public class Talkmemory extends TalkmemoryCore {

	static {		
		// Passes the language pair code to the core before any tile here is created.
		TalkmemoryCore.setUp("en-fr");
		
		// Base64-encoded licensing public key
		PUBLICKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		
		final List<Tile> tiles = new ArrayList<Tile>();
	
		// Each call pairs the image and sound of the same number with an English phrase and its
		// French translation.
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo01, R.raw.promo01,  "yes", "oui"));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo02, R.raw.promo02,  "no / not", "non"));

		tiles.add(Talkmemory.createPromoTile(R.drawable.promo03,R.raw.promo03,  "to the left","à gauche"));
	
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo04,R.raw.promo04,  "to the right", "à droite"));

		tiles.add(Talkmemory.createPromoTile(R.drawable.promo05,R.raw.promo05,  "good", "bon/bien"));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo06,R.raw.promo06, "bad", "mauvais/mal"));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo07,R.raw.promo07,  "I am...", "je suis..."));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo08,R.raw.promo08,  "You are...", "tu es..."));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo09,R.raw.promo09,  "to talk", "parler"));
		
		tiles.add(Talkmemory.createPromoTile(R.drawable.promo10,R.raw.promo10,  "I like...", "j'aime..."));
		
		// toArray with an empty array returns a new Tile array of ten, in the order the tiles were
		// added.
		promoTiles = tiles.toArray(new Tile[]{});
		
	}

}
