/*
 * Drives the sets screen's bundle items through browsing, buying, installing and playing, on
 * activities built by start() from TalkmemoryTestCase. Purchases reach the app in two ways: the
 * buy button, which the billing service always answers RESULT_USER_CANCELED, and buy(), which
 * reports a PURCHASED state and waits for the install dialog to close. A bundle counts as bought
 * once BundlesDBOpenHelper lists it, and the grid shows this as the item's background colour:
 * blue_talkmemory when bought, grey otherwise. Every test starts the app itself, and several start
 * it again to check what a restart keeps.
 */
package com.telnono.talkcards.enfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telnono.talkcards.core.BoardGame;
import com.telnono.talkcards.core.TalkmemoryCore;
import com.telnono.talkcards.core.actors.Tile;
import com.telnono.talkcards.core.actors.TileAdapter;
import com.telnono.talkcards.core.actors.TilesSetBundle;
import com.telnono.talkcards.core.util.BundlesDBOpenHelper;
import com.telnono.talkcards.core.util.ZipUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class BundlesTest extends TalkmemoryTestCase {

    /**
     * Root folder that installed bundles unzip into, under Robolectric's external storage, so a
     * bundle with id 01 lands in bundle01 below it.
     */
    private static File bundles() {
        return new File(Environment.getExternalStorageDirectory(), TalkmemoryCore.PATH_TO_BUNDLES);
    }

    /**
     * Reads a grid item's background colour; this throws ClassCastException if the background is
     * not a ColorDrawable.
     */
    private static int colorOf(View item) {
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    /**
     * Opening a bundle that is not bought shows its three set names and its description. Pressing
     * buy then goes through the billing service, which answers unpaid, so nothing may be
     * downloaded or registered.
     */
    @Test
    public void aNotBoughtBundleShowsItsDetailAndBuyIsAnsweredUnpaid() {
        Talkmemory app = start();
        bundleItem(app, "Home 02").performClick();
        View detail = app.getWindow().getDecorView();
        assertEquals(Arrays.asList("Food", "Animals", "Family"),
                Arrays.asList(text(detail, R.id.set01), text(detail, R.id.set02), text(detail, R.id.set03)));
        assertEquals("Words about home: food, animals and family.", text(detail, R.id.mainBundleDescription));

        app.findViewById(R.id.buy).performClick();
        idle();

        // Scans every log entry with |=, so the expected response counts wherever it falls among
        // the tag's messages.
        boolean answered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkmemoryCore")) {
            answered |= item.msg.equals("onRequestPurchaseResponse 02: RESULT_USER_CANCELED");
        }
        assertTrue(answered);

        // No temp_02.temp file shows that no download began for bundle 02.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "temp_02.temp").exists());
        assertTrue(new BundlesDBOpenHelper(app).getBundleList().isEmpty());
        // A fresh start reads the database again, so the item stays grey only if the cancelled
        // request saved nothing.
        Talkmemory again = start();
        assertEquals(again.getColor(R.color.grey), colorOf(bundleItem(again, "Home 02")));
    }

    @Test
    public void aConfirmedPurchaseDownloadsUnzipsAndRegistersTheBundle() throws Exception {
        Talkmemory app = start();
        // Bundle 03 is bought first. With the list still empty afterwards, the get(0) below can
        // only see bundle 01.
        buy("03");
        assertTrue("a bundle the server lacks is not registered", new BundlesDBOpenHelper(app).getBundleList().isEmpty());
        buy("01");

        // Both files sit under bundle01, which shows the archive was unzipped into the folder
        // named after the bundle id.
        assertTrue(new File(bundles(), "bundle01/sets/greetings/greetings.xml").isFile());
        assertTrue(new File(bundles(), "bundle01/sets/numbers/images/10.gif").isFile());
        assertEquals("01", new BundlesDBOpenHelper(app).getBundleList().get(0).getBundleId());
        // Buying changes no item's place in the list, only its colour.
        assertEquals(Arrays.asList("FREE", "Basics 01", "Home 02"), bundleNames(app));
        assertEquals(app.getColor(R.color.blue_talkmemory), colorOf(bundleItem(app, "Basics 01")));
        assertEquals(app.getColor(R.color.grey), colorOf(bundleItem(app, "Home 02")));
    }

    /**
     * start() runs the billing check and restore, which succeed here, and the app records this as
     * the DB_INITILIZED flag in its "Talkmemory" preferences.
     */
    @Test
    public void supportedBillingRestoresTheTransactionsOnStart() {
        Talkmemory app = start();
        assertTrue(app.getSharedPreferences("Talkmemory", Context.MODE_PRIVATE).getBoolean("DB_INITILIZED", false));
    }

    /**
     * After a bundle is bought, its detail page lists its sets plus a Mixed entry, and each one
     * starts BoardGame with the choices in extras.
     */
    @Test
    public void aBoughtBundleShowsItsSetsAndStartsTheirGames() throws Exception {
        Talkmemory app = start();
        buy("01");
        bundleItem(app, "Basics 01").performClick();
        View detail = app.getWindow().getDecorView();
        assertEquals("Basics 01", text(detail, R.id.bundleName01));
        assertEquals("Colours", text(detail, R.id.bundleCollection02));
        assertEquals(Arrays.asList("Greetings", "Colours", "Numbers", "Mixed"), Arrays.asList(text(detail, R.id.set01),
                text(detail, R.id.set02), text(detail, R.id.set03), text(detail, R.id.setMixed)));
        assertEquals("Everyday words: greetings, colours and numbers.", text(detail, R.id.mainBundleDescription));

        app.findViewById(R.id.set02).performClick();
        Intent set = nextStarted(app);
        assertEquals(BoardGame.class.getName(), set.getComponent().getClassName());
        assertEquals("colours", set.getStringExtra(BoardGame.SET_SELECTED));
        assertEquals("bundle01", set.getStringExtra(BoardGame.BUNDLE_SELECTED));
        // No background was chosen, so the board receives the first drawable, background01.
        assertEquals(R.drawable.background01, set.getIntExtra(TalkmemoryCore.DEFAULT_BACKGROUND, 0));
        assertTrue(set.getBooleanExtra(TalkmemoryCore.PREFERENCES_SOUND, false));

        // Mixed sends SET_SELECTED as "no" and names all three sets of the bundle in their own
        // extras, in the bundle's order.
        app.findViewById(R.id.setMixed).performClick();
        Intent mixed = nextStarted(app);
        assertEquals("no", mixed.getStringExtra(BoardGame.SET_SELECTED));
        assertEquals("bundle01", mixed.getStringExtra(BoardGame.BUNDLE_SELECTED));
        assertEquals(Arrays.asList("greetings", "colours", "numbers"),
                Arrays.asList(mixed.getStringExtra(BoardGame.MIXED_SET01_SELECTED),
                        mixed.getStringExtra(BoardGame.MIXED_SET02_SELECTED),
                        mixed.getStringExtra(BoardGame.MIXED_SET03_SELECTED)));
        assertTrue(mixed.getBooleanExtra(TalkmemoryCore.PREFERENCES_TEXT, false));
    }

    /**
     * Registers bundle 02 straight into the database, with no download, so its colour on restart
     * can come only from the database entry.
     */
    @Test
    public void aRegisteredBundleIsListedAndMarkedBought() {
        Talkmemory app = start();
        TilesSetBundle bundle = new TilesSetBundle();
        bundle.setBundleId("02");
        new BundlesDBOpenHelper(app).registerBundle(app, bundle);

        List<TilesSetBundle> registered = new BundlesDBOpenHelper(app).getBundleList();
        assertEquals(1, registered.size());
        assertEquals("02", registered.get(0).getBundleId());
        Talkmemory again = start();
        assertEquals(again.getColor(R.color.blue_talkmemory), colorOf(bundleItem(again, "Home 02")));
        assertEquals(again.getColor(R.color.grey), colorOf(bundleItem(again, "Basics 01")));
    }

    /**
     * buy("01") has to run first so the bundle's XML exists when loadPackages reads
     * bundle01/bundle01.xml.
     */
    @Test
    public void loadPackagesReadsTheBundleFile() throws Exception {
        start();
        buy("01");
        TilesSetBundle bundle = new TilesSetBundle();
        bundle.loadPackages("bundle01/bundle01.xml");

        assertEquals("Basics 01", bundle.getName());
        assertEquals("01", bundle.getBundleId());
        assertEquals("Everyday words: greetings, colours and numbers.", bundle.getDescription());
        // Package sources are the lower-case folder names, while package names are the display
        // titles, in the same order.
        assertEquals(Arrays.asList("greetings", "colours", "numbers"), bundle.getPackagesSrc());
        assertEquals(Arrays.asList("Greetings", "Colours", "Numbers"), bundle.getPackagesName());
    }

    /**
     * Binds a promo tile and a tile from bundle01 through TileAdapter. The bundle is bought first
     * so the colours image exists on disk.
     */
    @Test
    public void tileAdapterShowsTilesInAnAdapterView() throws Exception {
        Talkmemory app = start();
        buy("01");
        Tile file = new Tile();
        file.setMainLanguage("red");
        file.setSecondLanguage("rouge");
        file.setImageResource("/" + TalkmemoryCore.PATH_TO_BUNDLES + "/bundle01/sets/colours/images/01.gif");
        TileAdapter adapter = new TileAdapter(app, R.layout.boardgame_tile_flipper, "bundle01");
        adapter.add(TalkmemoryCore.promoTiles[0]);
        adapter.add(file);
        ListView list = new ListView(app);
        list.setAdapter(adapter);

        assertEquals(2, list.getCount());
        View promo = adapter.getView(0, null, list);
        assertEquals("yes", text(promo, R.id.tileMainLanguage));
        assertEquals("oui", text(promo, R.id.tileSecondLanguage));
        View red = adapter.getView(1, null, list);
        assertEquals("rouge", text(red, R.id.tileSecondLanguage));
        // A non-null drawable shows the image was loaded from the installed gif path.
        assertTrue(((android.widget.ImageView) red.findViewById(R.id.tileImage)).getDrawable() != null);
        // Passing the promo view back as convertView checks that it is rebound to position 1's
        // tile and does not keep "yes".
        assertEquals("red", text(adapter.getView(1, promo, list), R.id.tileMainLanguage));
    }

    /**
     * A promo item installs its bundle without going through billing: a click shows the
     * downloading toast, and waitForInstall waits on the progress dialog.
     */
    @Test
    public void aPromoItemDownloadsAndRegistersItsBundle() throws Exception {
        Talkmemory app = start();
        LinearLayout holder = new LinearLayout(app);
        TilesSetBundle promo = new TilesSetBundle();
        promo.setBundleId("02");
        app.promoItem(app.getLayoutInflater(), holder, promo);
        View item = holder.getChildAt(0);
        assertEquals("Promo Bundle", text(item, R.id.bundleName));

        item.performClick();
        assertEquals(app.getString(R.string.main_downloading_promo), ShadowToast.getTextOfLatestToast());
        waitForInstall();

        assertTrue(new File(bundles(), "bundle02/sets/family/family.xml").isFile());
        assertEquals("02", new BundlesDBOpenHelper(app).getBundleList().get(0).getBundleId());
        assertEquals(app.getColor(R.color.blue_talkmemory), colorOf(bundleItem(app, "Home 02")));
    }

    /**
     * Builds temp_77.temp by hand, with one normal entry and two whose "..' parts climb out of
     * bundle77. For example, bundle77/sets/../../bundle7/evil.txt would resolve to
     * bundle7/evil.txt beside it, and ../escaped.txt to the bundles root.
     */
    @Test
    public void unzipSkipsAnEntryThatWouldLandOutsideTheBundleFolder() throws Exception {
        start();
        File zip = new File(Environment.getExternalStorageDirectory(), "temp_77.temp");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[] { "sets/a/a.xml", "../escaped.txt", "sets/../../bundle7/evil.txt" }) {
            out.putNextEntry(new ZipEntry(name));
            // Each entry's content is just its own name; only where the entries land is checked.
            out.write(name.getBytes());
            out.closeEntry();
        }
        out.close();

        ZipUtility.unzipTempBundle("77");

        assertTrue(new File(bundles(), "bundle77/sets/a/a.xml").isFile());
        assertFalse(new File(bundles(), "escaped.txt").exists());
        assertFalse(new File(bundles(), "bundle7/evil.txt").exists());
    }
}
