/*
 * Runs the game's main menu, a card game of talking tiles: one shared work area shows, in turn, a
 * grid of card-set bundles, a bundle's sets, options, backgrounds and a how-to page, and BoardGame
 * is started with the chosen sets and the saved preferences. At creation a background thread
 * fetches a banner image and an XML bundle list, parses the list into the bundles list and the
 * name map, marks bundles already in the local database as bought, and then redraws the sets
 * screen on the UI thread. Tapping the buy button of an unbought bundle asks the billing service
 * for a purchase; when the observer hears PURCHASED, it downloads the bundle zip, unzips it,
 * registers it in the database, rereads the list and returns to the grid. setUp must be called
 * with a locale before onCreate, because onCreate reads the paths and URLs it builds. The grid
 * click listeners fill packageName and packageList, which the detail screens and launchers then
 * read, and threads touching the database lock on dbHelper.
 */
package com.telnono.talkcards.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telnono.talkcards.core.actors.ImageAdapter;
import com.telnono.talkcards.core.actors.Tile;
import com.telnono.talkcards.core.actors.TilesSetBundle;
import com.telnono.talkcards.core.purchasing.BillingService;
import com.telnono.talkcards.core.purchasing.BillingService.RequestPurchase;
import com.telnono.talkcards.core.purchasing.BillingService.RestoreTransactions;
import com.telnono.talkcards.core.purchasing.Consts.PurchaseState;
import com.telnono.talkcards.core.purchasing.Consts.ResponseCode;
import com.telnono.talkcards.core.purchasing.PurchaseObserver;
import com.telnono.talkcards.core.purchasing.ResponseHandler;
import com.telnono.talkcards.core.util.BundlesDBOpenHelper;
import com.telnono.talkcards.core.util.DeviceUtil;
import com.telnono.talkcards.core.util.TelnonoUtil;
import com.telnono.talkcards.core.util.SDK11;
import com.telnono.talkcards.core.util.ZipUtility;
import com.telnono.talkcards.enfr.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handle the different screens and logic stuff to show the board game.
 * 
 */
public class TalkmemoryCore extends Activity {

    /**
     * Prefix of each bundle zip URL: downloadZip appends the bundle id and ".zip". Only setUp sets
     * it, so it is null until setUp has run.
     */
    public static String TALKMEMORY_BUNDLES;
    /**
     * URL of the XML bundle list that checkForNewBundles reads on each refresh.
     */
    public static String TELNONO_URL_TO_BUNDLES;
    /**
     * Folder, relative to external storage, that onCreate creates; for the locale "en_US" it is
     * .Telnono/talkmemory/en_US/bundles.
     */
    public static String PATH_TO_BUNDLES;
    /**
     * Address of the bottom banner image, which downloadFile fetches once at start.
     */
    public static String IMAGEURL;
    /**
     * Page opened with ACTION_VIEW when the bottom banner is tapped.
     */
    public static String LINKBANNER;
    public static String PUBLICKEY;
    public static Tile[] promoTiles;
    /**
     * These keys serve twice: as keys in the PREFS_NAME preferences and as extra keys in the
     * bundle passed to BoardGame, where each carries the saved value or its default.
     */
    public static final String PREFERENCES_SOUND = "sound_preferences";
    public static final String PREFERENCES_PICTURE = "picture_preferences";
    public static final String PREFERENCES_TEXT = "text_preferences";
    public static final String PREFERENCES_SHAKE = "shake_preferences";
    /**
     * In the preferences this key stores an index into backgrounds, not a resource id; the
     * launchers turn that index into the drawable id and pass it under the same key.
     */
    public static final String DEFAULT_BACKGROUND = "default_background";
    private static final String TAG = TalkmemoryCore.class.getSimpleName();
    /**
     * Bundle whose description the bought detail screen shows. initializeBundleDetail sets it when
     * an id matches, and each boughtItem call also sets it, so after the grid is drawn it holds
     * the last bought bundle drawn.
     */
    private TilesSetBundle currentTileSetBundle;
    /**
     * Screen now in the work area; onBackPressed and bundlesLoaded branch on it. The initializer
     * may name SCREEN_SETS before its declaration because that constant is a compile-time
     * constant.
     */
    private int currentScreen = SCREEN_SETS;
    private static final int SCREEN_HOWTO = 0;
    private static final int SCREEN_OPTIONS = 1;
    private static final int SCREEN_BACKGROUNDS = 2;
    private static final int SCREEN_SETS = 3;
    private static final int SCREEN_SETS_DETAIL = 4;
    /**
     * Name of the preferences file for the sound, picture, text, shake and background choices read
     * by the launchers.
     */
    private static final String PREFS_NAME = "talkmemory_preferences";
    /**
     * Key kept in the activity's own getPreferences file, not in PREFS_NAME; once it is true,
     * restoreDatabase no longer asks the billing service to restore transactions.
     */
    private static final String DB_INITIALIZED = "DB_INITILIZED";
    /**
     * One player, shared by the play methods: each releases the current player before creating the
     * next, so only one clip is held at a time.
     */
    private MediaPlayer mp;
    private Typeface customFace;
    private LinearLayout mainWorkArea;
    private ImageView imgView;
    /**
     * Gallery thumbnails. Index i here pairs with index i in backgrounds, and the position saved
     * under DEFAULT_BACKGROUND is that shared index.
     */
    private Integer[] backgroundThumbs = { R.drawable.background01_thumb, R.drawable.background02_thumb,
            R.drawable.background03_thumb, R.drawable.background04_thumb, R.drawable.background05_thumb,
            R.drawable.background06_thumb, R.drawable.background07_thumb, R.drawable.background08_thumb,
            R.drawable.background09_thumb, };
    /**
     * Full-size backgrounds, looked up by the saved gallery position; each array has nine entries,
     * so a saved index from 0 to 8 maps to a drawable.
     */
    private Integer[] backgrounds = { R.drawable.background01, R.drawable.background02, R.drawable.background03,
            R.drawable.background04, R.drawable.background05, R.drawable.background06, R.drawable.background07,
            R.drawable.background08, R.drawable.background09, };
    /**
     * Made again each time the backgrounds screen opens; galleryOnClickListener moves its
     * highlight.
     */
    private ImageAdapter galleryAdapter;
    private SharedPreferences settings = null;
    /**
     * Non-null while an install dialog is on screen; downloadAndUnzipBundle creates it only when
     * none is showing, and returnRes dismisses it and clears the field.
     */
    private ProgressDialog progressDialog;
    /**
     * Bundles of the last parsed list, in file order; xmlToBundleList swaps in a new list, and
     * initializeChooseBundleSequence draws the grid from it.
     */
    private ArrayList<TilesSetBundle> bundles = new ArrayList<TilesSetBundle>();
    /**
     * Bundle by display name; the grid click listeners use it to find a tapped bundle's package
     * paths. xmlToBundleList only adds to it, so a later bundle with the same name replaces the
     * earlier entry.
     */
    private HashMap<String, TilesSetBundle> map = new HashMap<String, TilesSetBundle>();
    private Set<String> ownedItems = new HashSet<String>();
    /**
     * Also the lock object: the startup thread and every download job read or register bundles
     * only inside synchronized(dbHelper).
     */
    private BundlesDBOpenHelper dbHelper;
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper; the purchase
     * observer is built with it.
     */
    private Handler handler;
    private TalkmemoryPurchaseObserver talkmemoryPurchaseObserver;
    private BillingService billingService;
    /**
     * The job that the next downloadAndUnzipBundle call runs on a new thread; the promo item and
     * the purchase observer each set it just before that call.
     */
    private Runnable downloadAndUnzip;
    /**
     * Texts of the tapped bundle item: its three package names at indexes 0 to 2 and the bundle
     * name at 3. The grid click listeners set it, and the detail screens read it.
     */
    private ArrayList<String> packageName;
    /**
     * Package source paths at 0 to 2 and the bundle name at 3, taken from map. The launchers pass
     * entries 0 to 2 to BoardGame. It stays null until a bundle item is tapped, and the detail
     * screens skip wiring their set buttons while it is null.
     */
    private ArrayList<String> packageList;

    /**
     * Derives the storage folder and all URLs from one locale string of at least two characters.
     * The first two characters pick the banner language, and the whole string, upper-cased, picks
     * the bundle folder; for example "fr_fr" gives the language "fr" and the bundle folder FR_FR.
     * A shorter string makes substring throw StringIndexOutOfBoundsException.
     */
    protected static void setUp(String locale) {
        String language = locale.substring(0, 2);
        PATH_TO_BUNDLES = ".Telnono/talkmemory/" + locale + "/bundles";
        TALKMEMORY_BUNDLES = "http://bundles.example/card_sets/android/" + locale.toUpperCase() + "/bundle";
        TELNONO_URL_TO_BUNDLES = "http://bundles.example/card_sets/android/" + locale.toUpperCase() + "/bundles_all.xml";
        IMAGEURL = "http://www.bundles.example/tmbanner-" + language + "-android.png";
        LINKBANNER = "http://www.bundles.example/tmadcontent-" + language + "-android.php";
    }

    /**
     * Builds a promo Tile that points to packaged image and sound resources by id and holds its
     * text in two languages; the promo flag is set on every tile made here.
     */
    protected static Tile createPromoTile(int imageId, int soundId, String mainLanguage, String secondLanguage) {
        Tile tile = new Tile();
        tile.setImageResourceId(imageId);
        tile.setSoundResourceId(soundId);
        tile.setMainLanguage(mainLanguage);
        tile.setSecondLanguage(secondLanguage);
        tile.setPromo(true);
        return tile;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relax strict mode on Honeycomb and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            SDK11.noStrictMode();
        }
        // Initialize DB
        dbHelper = new BundlesDBOpenHelper(this);
        // make fullscreen
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Android requires window features to be requested before content is set, so the no-title
        // request and these fullscreen flags come before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Get Font
        this.customFace = Typeface.createFromAsset(getAssets(), "fonts/MARKERFW.TTF");
        // Restore preferences
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // setUp must already have set PATH_TO_BUNDLES here. mkdirs creates each missing parent and
        // simply returns false if the folder already exists or can't be made, so later runs pass
        // through quietly.
        File newdir = new File(Environment.getExternalStorageDirectory(), PATH_TO_BUNDLES); // create folders
        newdir.mkdirs();
        setContentView(R.layout.main);
        // Kept in a field so that downloadFile, running on the background thread, can later set
        // the banner on it from the UI thread.
        imgView = (ImageView) this.findViewById(R.id.mainBottomBanner);
        handler = new Handler();
        talkmemoryPurchaseObserver = new TalkmemoryPurchaseObserver(handler);
        // Registered here and again in every onStart, and unregistered in onStop, so the observer
        // hears billing responses only while the activity is visible.
        ResponseHandler.register(talkmemoryPurchaseObserver);
        billingService = new BillingService();
        billingService.setContext(this);
        // The answer arrives in onBillingSupported, which may start a transaction restore and,
        // through it, more purchase callbacks.
        billingService.checkBillingSupported();
        // The banner and the bundle list come over the network, so they are read on a background
        // thread, and the sets screen is shown again once they are in.
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                // downloadFile catches its own IOException, so a failed banner fetch does not stop
                // the bundle list from loading.
                downloadFile(IMAGEURL);
                checkForNewBundles();
                // Views may only change on the UI thread; bundlesLoaded redraws the grid only if
                // the user is still on the sets screen.
                runOnUiThread(bundlesLoaded);
            }
        }, "BackgroundThread").start();
        initializeMainButtons();
    }

    /**
     * Retrieves the bundle list and marks the bundles already registered in the database as bought.
     */
    private void checkForNewBundles() {

        // The lock is held for the whole fetch, parse and database check, so a download job can't
        // register a bundle while bundles is swapped and its flags are rebuilt. Because the
        // network read is inside the lock, a job waiting on dbHelper waits for that read too.
        synchronized (dbHelper) {

            // When no stream is returned, bundles and the bought flags stay as they were, and the
            // grid is drawn from the old list.
            InputStream is = TelnonoUtil.retrieveXMLFromURL(TELNONO_URL_TO_BUNDLES);

            if (is != null) {
                // Parsing replaces bundles with new, unbought objects, so the loop below must
                // restore each bought flag from the database.
                xmlToBundleList(is);
                for (TilesSetBundle bundle : bundles) {
                    if (dbHelper.findBundle(this, bundle)) {
                        bundle.setBought(true);
                    }
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so a restarted activity hears billing responses
        // again.
        ResponseHandler.register(talkmemoryPurchaseObserver);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Runs before super.onResume and rebuilds the sets screen on every resume, so coming back
        // from the board game or the purchase screen always shows the grid drawn from the current
        // bundles.
        initializeChooseBundleSequence();
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(talkmemoryPurchaseObserver);
        // Deletes a fixed temp file at the root of external storage; File.delete returns false,
        // without throwing, when the file is not there.
        String pathToZip = "/temp.temp";
        File zipFile = new File(Environment.getExternalStorageDirectory(), pathToZip);
        zipFile.delete();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is unbound and stopped once, and the field is cleared, so a second pass here
        // does nothing.
        if (billingService != null) {
            billingService.unbind();
            billingService.stopSelf();
            billingService = null;
        }
    }

    /**
     * Initialize Main Buttons with its callbacks definition.
     */
    private void initializeMainButtons() {

        TextView mainWelcomeMessage = (TextView) findViewById(R.id.mainWelcomeMessage);
        mainWelcomeMessage.setTypeface(customFace);
        // CHOOSE SETS
        Button buttonSets = (Button) findViewById(R.id.mainButtonSets);
        // The return image further down gets this same listener, so both it and the sets button
        // rebuild the grid.
        buttonSets.setOnClickListener(buttonSetOnClickListener);
        buttonSets.setTypeface(customFace);
        // BACKGROUNDS
        Button buttonBackgrounds = (Button) findViewById(R.id.mainButtonBackground);
        buttonBackgrounds.setOnClickListener(buttonBackgroundsOnClickListener);
        buttonBackgrounds.setTypeface(customFace);
        // HOW-TO
        Button buttonHowTo = (Button) findViewById(R.id.mainButtonHowto);
        buttonHowTo.setOnClickListener(buttonHowToOnClickListener);
        buttonHowTo.setTypeface(customFace);
        // OPTIONS
        Button buttonOptions = (Button) findViewById(R.id.mainButtonOptions);
        buttonOptions.setOnClickListener(buttonOptionsOnClickListener);
        buttonOptions.setTypeface(customFace);
        // MAIN MENU IMAGE
        Button buttonReturnToMain = (Button) findViewById(R.id.mainReturnToMainImage);
        buttonReturnToMain.setOnClickListener(buttonSetOnClickListener);
        // MAIN BOTTOM BANNER
        ImageView buttonBottom = (ImageView) findViewById(R.id.mainBottomBanner);
        // Opens LINKBANNER in whichever app handles ACTION_VIEW for it; if no app does,
        // startActivity throws ActivityNotFoundException.
        buttonBottom.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKBANNER));
                startActivity(intent);
            }
        });

    }

    /**
     * Initializes the logic for the choose bundle sequence.
     */
    protected void initializeChooseBundleSequence() {
        // Every screen is drawn into the same cached work area, and its old content is cleared
        // before the grid is inflated.
        initializeMainWorkArea();
        mainWorkArea.removeAllViews();
        menuButtonsOff();
        currentScreen = SCREEN_SETS;
        View v = findViewById(R.id.mainButtonSets);
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu_highlight));
        LayoutInflater minflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) minflater.inflate(R.layout.main_bundles, null);
        mainWorkArea.addView(ll, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        GridLayout bundleGrid = (GridLayout) ll.findViewById(R.id.mainBundleContent);
        // Tablets get six columns; on other devices the column count from the layout stays.
        if (DeviceUtil.isTablet(this)) {
            bundleGrid.setColumnCount(6);
        }

        // The free promo item is always the first cell in the grid, ahead of the parsed bundles.
        initializePromoBundle(minflater, bundleGrid);

        // Each bundle gets the bought or the unbought layout according to the flag that the last
        // checkForNewBundles set, so the grid shows purchases only after the list has been reread.
        for (TilesSetBundle tilesSetBundle : bundles) {
            if (tilesSetBundle.isBought()) {
                boughtItem(minflater, bundleGrid, tilesSetBundle);
            } else {
                nonBoughtItem(minflater, bundleGrid, tilesSetBundle);
            }
        }

    }

    /**
     * Adds a promo entry to a linear layout. Tapping it shows a toast, then installs the bundle
     * through the shared download job and returns to the grid when the job ends.
     */
    public void promoItem(LayoutInflater inflater, LinearLayout linearLayoutInScroll, final TilesSetBundle tilesSetBundle) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.main_bundle_item, null);
        ((TextView) ll.findViewById(R.id.bundleName)).setText("Promo Bundle");
        ((TextView) ll.findViewById(R.id.bundleName)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setText("Promo package");
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setText("");
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setText("");
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Download the zip
                Toast.makeText(TalkmemoryCore.this, getString(R.string.main_downloading_promo),
                        Toast.LENGTH_LONG).show();
                // Stored in the shared field, because downloadAndUnzipBundle starts whatever job
                // the field holds.
                downloadAndUnzip = new Runnable() {
                    @Override
                    public void run() {
                        // A bundle is registered only once it is downloaded and unzipped whole.
                        if (downloadZip(tilesSetBundle.getBundleId())
                                && ZipUtility.unzipTempBundle(tilesSetBundle.getBundleId())) {
                            TilesSetBundle bundle = new TilesSetBundle();
                            bundle.setBundleId(tilesSetBundle.getBundleId());
                            synchronized (dbHelper) {
                                dbHelper.registerBundle(TalkmemoryCore.this, bundle);
                            }
                        }
                        // Runs whether or not the install worked, so the list is reread, the grid
                        // is redrawn, and returnRes dismisses the progress dialog in every case.
                        checkForNewBundles();
                        runOnUiThread(returnRes);
                    }
                };
                downloadAndUnzipBundle();
            }
        });
        linearLayoutInScroll.addView(ll);
    }

    /**
     * Fills a grid item with the bundle name and its first three package names; a bundle with
     * fewer than three names makes get throw IndexOutOfBoundsException.
     */
    public void boughtItem(LayoutInflater inflater, GridLayout bundleGrid, final TilesSetBundle tilesSetBundle) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.main_bundle_item, null);
        ((TextView) ll.findViewById(R.id.bundleName)).setText(tilesSetBundle.getName());
        ((TextView) ll.findViewById(R.id.bundleName)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setText(tilesSetBundle.getPackagesName().get(0));
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setText(tilesSetBundle.getPackagesName().get(1));
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setText(tilesSetBundle.getPackagesName().get(2));
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setTypeface(customFace);
        // Set for each bought bundle drawn; tapping an item sets it again by id in
        // initializeBundleDetail.
        currentTileSetBundle = tilesSetBundle;
        ll.setOnClickListener(bundleClickListener);
        bundleGrid.addView(ll);
    }

    /**
     * Same texts as a bought item but with the unbought layout; tapping it opens the buy screen,
     * not the sets screen.
     */
    public void nonBoughtItem(LayoutInflater inflater, GridLayout bundleGrid, TilesSetBundle tilesSetBundle) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.main_nonbought_bundle_item, null);
        ((TextView) ll.findViewById(R.id.bundleName)).setText(tilesSetBundle.getName());
        ((TextView) ll.findViewById(R.id.bundleName)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setText(tilesSetBundle.getPackagesName().get(0));
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setText(tilesSetBundle.getPackagesName().get(1));
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setText(tilesSetBundle.getPackagesName().get(2));
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setTypeface(customFace);
        // The listener reads the name and package texts back from the tapped view and finds the
        // bundle in map by that name.
        ll.setOnClickListener(nonBoughtBundleListener);
        bundleGrid.addView(ll);
    }

    /**
     * Sets up detailed view of the bundle.
     */
    protected void initializeBundleDetail(Integer bundleSelected) {
        // Get set array to pass it to boardgame
        for (TilesSetBundle tilesSetBundle : bundles) {
            // Bundle ids that don't parse as integers are skipped, not treated as errors.
            try {
                // The Integer is unboxed for the == test, so ids compare by value: the id "07"
                // parses to 7 and matches a selection of 7. If no id matches, currentTileSetBundle
                // keeps its earlier value.
                if (bundleSelected == Integer.parseInt(tilesSetBundle.getBundleId())) {
                    currentTileSetBundle = tilesSetBundle;
                    break;
                }
            } catch (NumberFormatException nfe) {
                continue;
            }
        }
        // From here on the detail view replaces the grid, and Back returns to the grid because
        // currentScreen is SCREEN_SETS_DETAIL.
        mainWorkArea.removeAllViews();
        currentScreen = SCREEN_SETS_DETAIL;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.main_sets, null);
        // packageName must have been filled by bundleClickListener before this call: index 3 gives
        // the title and 0 to 2 the three collection labels.
        mainWorkArea.addView(ll);
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleName01)).setText(packageName.get(3));
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection01)).setText(packageName.get(0));
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection02)).setText(packageName.get(1));
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection03)).setText(packageName.get(2));
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleName01)).setTypeface(customFace);
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection01)).setTypeface(customFace);
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection02)).setTypeface(customFace);
        ((TextView) this.mainWorkArea.findViewById(R.id.bundleCollection03)).setTypeface(customFace);
        // Each set button starts BoardGame with one package path, and the mixed button passes all
        // three; these listeners are added only once packageList exists.
        if (packageList != null) {
            ((TextView) this.mainWorkArea.findViewById(R.id.set01)).setText(packageName.get(0));
            ((TextView) this.mainWorkArea.findViewById(R.id.set01)).setTypeface(customFace);
            this.mainWorkArea.findViewById(R.id.set01).setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    TalkmemoryCore.this.playButtonSound();
                    // The listener captures bundleSelected; Java allows this because the parameter
                    // is never reassigned in the method.
                    launchBoardgame(packageList.get(0), bundleSelected);
                }
            });
            ((TextView) this.mainWorkArea.findViewById(R.id.set02)).setText(packageName.get(1));
            ((TextView) this.mainWorkArea.findViewById(R.id.set02)).setTypeface(customFace);
            this.mainWorkArea.findViewById(R.id.set02).setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    TalkmemoryCore.this.playButtonSound();
                    launchBoardgame(packageList.get(1), bundleSelected);
                }
            });
            ((TextView) this.mainWorkArea.findViewById(R.id.set03)).setText(packageName.get(2));
            ((TextView) this.mainWorkArea.findViewById(R.id.set03)).setTypeface(customFace);
            this.mainWorkArea.findViewById(R.id.set03).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkmemoryCore.this.playButtonSound();
                    launchBoardgame(packageList.get(2), bundleSelected);
                }
            });
            ((TextView) this.mainWorkArea.findViewById(R.id.setMixed)).setTypeface(customFace);
            this.mainWorkArea.findViewById(R.id.setMixed).setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    TalkmemoryCore.this.playButtonSound();
                    launchMixedBoardgame(bundleSelected);
                }
            });
        }
        ((TextView) this.mainWorkArea.findViewById(R.id.mainBundleDescription))
                .setText(currentTileSetBundle.getDescription());
    }

    /**
     * Shows a bundle that hasn't been bought: its package names as plain labels with no launch
     * action, its description, and a buy button.
     */
    protected void initializeNonBoughtBundleDetail(final TilesSetBundle tilesSetBundle) {
        final String bundleId = tilesSetBundle.getBundleId();
        mainWorkArea.removeAllViews();
        currentScreen = SCREEN_SETS_DETAIL;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout ll = (RelativeLayout) inflater.inflate(R.layout.main_nonbought_sets, null);
        mainWorkArea.addView(ll);
        // Labels come from packageName, which nonBoughtBundleListener fills just before this call.
        if (packageList != null) {
            ((TextView) mainWorkArea.findViewById(R.id.set01)).setText(packageName.get(0));
            ((TextView) mainWorkArea.findViewById(R.id.set01)).setTypeface(customFace);
            ((TextView) mainWorkArea.findViewById(R.id.set02)).setText(packageName.get(1));
            ((TextView) mainWorkArea.findViewById(R.id.set02)).setTypeface(customFace);
            ((TextView) mainWorkArea.findViewById(R.id.set03)).setText(packageName.get(2));
            ((TextView) mainWorkArea.findViewById(R.id.set03)).setTypeface(customFace);
            ((TextView) mainWorkArea.findViewById(R.id.setMixed)).setTypeface(customFace);
        }
        ((TextView) ll.findViewById(R.id.mainBundleDescription)).setText(tilesSetBundle.getDescription());
        // Buy sends the bundle id as the product id, with an empty payload. The outcome comes back
        // through TalkmemoryPurchaseObserver, whose PURCHASED branch downloads and registers the
        // bundle.
        ll.findViewById(R.id.buy).setOnClickListener(new OnClickListener() {

            public void onClick(View arg0) {
                billingService.requestPurchase(bundleId, "");
            }
        });
    }

    /**
     * Adds the free promo bundle item to the bundle grid.
     */
    protected void initializePromoBundle(LayoutInflater inflater, GridLayout bundleGrid) {
        // Reuses the bundle item layout, labelled FREE, with the three collection labels hidden,
        // so the cell keeps the size of the other grid items.
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.main_bundle_item, null);
        ((TextView) ll.findViewById(R.id.bundleName)).setText("FREE");
        ((TextView) ll.findViewById(R.id.bundleName)).setTypeface(customFace);
        ((TextView) ll.findViewById(R.id.bundleCollection1)).setVisibility(View.GONE);
        ((TextView) ll.findViewById(R.id.bundleCollection2)).setVisibility(View.GONE);
        ((TextView) ll.findViewById(R.id.bundleCollection3)).setVisibility(View.GONE);
        ll.setOnClickListener(bundlePromoClickListener);
        bundleGrid.addView(ll);
    }

    /**
     * Shows the detail screen of the promo bundle.
     */
    protected void initializePromoBundleDetail() {
        // The promo detail holds a single set button, which starts BoardGame with the PROMO set.
        mainWorkArea.removeAllViews();
        currentScreen = SCREEN_SETS_DETAIL;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.main_promo_set, null);
        mainWorkArea.addView(ll);
        ((TextView) this.mainWorkArea.findViewById(R.id.mainPromoText)).setTypeface(customFace);
        ((TextView) this.mainWorkArea.findViewById(R.id.setPromo)).setTypeface(customFace);
        ((TextView) this.mainWorkArea.findViewById(R.id.setPromo)).setOnClickListener(launchPromoListener);
    }

    /**
     * Restore previous preferences values.
     */
    protected void initializeOptionsSequence() {

        initializeMainWorkArea();
        menuButtonsOff();
        currentScreen = SCREEN_OPTIONS;
        View v = findViewById(R.id.mainButtonOptions);
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu_highlight));

        LayoutInflater minflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mainWorkArea.removeAllViews();
        mainWorkArea.addView(minflater.inflate(R.layout.main_options, null));

        ToggleButton toggleSound = (ToggleButton) mainWorkArea.findViewById(R.id.soundToggleButton);
        // Every option defaults to true when it was never saved, which matches the defaults the
        // launchers pass to BoardGame.
        toggleSound.setChecked(settings.getBoolean(PREFERENCES_SOUND, true));
        // setChecked runs before the listener is attached, so restoring the saved state plays no
        // sound and writes nothing; only a user tap does.
        toggleSound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playToggleSound();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREFERENCES_SOUND, isChecked);
                // commit writes to storage synchronously before it returns, so a board game
                // launched next reads the new value.
                editor.commit();
            }
        });

        ToggleButton togglePicture = (ToggleButton) mainWorkArea.findViewById(R.id.pictureToggleButton);
        togglePicture.setChecked(settings.getBoolean(PREFERENCES_PICTURE, true));
        togglePicture.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playTogglePicture();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREFERENCES_PICTURE, isChecked);
                editor.commit();
            }
        });

        ToggleButton toggleText = (ToggleButton) mainWorkArea.findViewById(R.id.textToggleButton);
        toggleText.setChecked(settings.getBoolean(PREFERENCES_TEXT, true));
        toggleText.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                playToggleText();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREFERENCES_TEXT, isChecked);
                editor.commit();
            }
        });

        ToggleButton toggleShake = (ToggleButton) mainWorkArea.findViewById(R.id.shakeToggleButton);
        toggleShake.setChecked(settings.getBoolean(PREFERENCES_SHAKE, true));
        toggleShake.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The shake toggle plays the same click sound as the sound option.
                playToggleSound();
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(PREFERENCES_SHAKE, isChecked);
                editor.commit();
            }
        });

        ((TextView) findViewById(R.id.soundToggleText)).setTypeface(customFace);
        ((TextView) findViewById(R.id.soundTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.soundToggleButton)).setTypeface(customFace);
        ((TextView) findViewById(R.id.textToggleText)).setTypeface(customFace);
        ((TextView) findViewById(R.id.textTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.textToggleButton)).setTypeface(customFace);
        ((TextView) findViewById(R.id.pictureToggleText)).setTypeface(customFace);
        ((TextView) findViewById(R.id.pictureTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.pictureToggleButton)).setTypeface(customFace);
        ((TextView) findViewById(R.id.shakeToggleButton)).setTypeface(customFace);
        ((TextView) findViewById(R.id.shakeTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.shakeToggleText)).setTypeface(customFace);
    }

    /**
     * Resets all four menu buttons to the plain background; each screen method then highlights
     * only its own button.
     */
    private void menuButtonsOff() {
        findViewById(R.id.mainButtonBackground).setBackgroundDrawable(
                getResources().getDrawable(R.drawable.button_menu));
        findViewById(R.id.mainButtonHowto).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu));
        findViewById(R.id.mainButtonOptions).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu));
        findViewById(R.id.mainButtonSets).setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu));
    }

    /**
     * Draws the how-to page; only typefaces are set here, and its text comes from the layout.
     */
    protected void initializeHowToSequence() {

        initializeMainWorkArea();
        currentScreen = SCREEN_HOWTO;
        LayoutInflater minflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        menuButtonsOff();
        View v = findViewById(R.id.mainButtonHowto);
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu_highlight));
        mainWorkArea.removeAllViews();
        mainWorkArea.addView(minflater.inflate(R.layout.main_howto, null));

        ((TextView) findViewById(R.id.howtoTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.howtoBackgroundTitle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.howtoContributorsTitle)).setTypeface(customFace);

    }

    /**
     * Get default background from settings if not available it set default to 0 (1st resource).
     */
    protected void initializeBackgroundsSequence() {

        // Draws the backgrounds gallery and marks the saved choice.
        initializeMainWorkArea();
        LayoutInflater minflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        currentScreen = SCREEN_BACKGROUNDS;
        menuButtonsOff();
        View v = findViewById(R.id.mainButtonBackground);
        v.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_menu_highlight));
        mainWorkArea.removeAllViews();
        mainWorkArea.addView(minflater.inflate(R.layout.main_background, null));

        Gallery g = (Gallery) findViewById(R.id.mainBackgroundGallery);
        galleryAdapter = new ImageAdapter(this.getApplicationContext(), backgroundThumbs);
        // The saved index, 0 when unset, both highlights the thumbnail and scrolls the gallery to
        // it, so the two always agree when the screen opens.
        galleryAdapter.setSelected(settings.getInt(DEFAULT_BACKGROUND, 0));
        g.setAdapter(galleryAdapter);
        g.setSelection(settings.getInt(DEFAULT_BACKGROUND, 0), true);
        g.setOnItemClickListener(galleryOnClickListener);
        ((TextView) findViewById(R.id.backgroundTitle)).setTypeface(customFace);
    }

    /**
     * Start boardgame activity triggering it with sets to use, bundle name and preferences to launch.
     * 
     * @param setSelected
     * @param bundle
     */
    private void launchBoardgame(String setSelected, Integer bundle) {
        Intent intent = new Intent(this, BoardGame.class);
        String bundleSelected;
        // Bundle ids are padded to two digits: 7 gives "bundle07" and 12 gives "bundle12"; a value
        // of 100 or more keeps all its digits.
        if (bundle < 10) {
            bundleSelected = "bundle" + "0" + bundle;
        } else {
            bundleSelected = "bundle" + bundle;
        }
        Bundle b = new Bundle();
        b.putString(BoardGame.SET_SELECTED, setSelected);
        b.putString(BoardGame.BUNDLE_SELECTED, bundleSelected);
        // The saved index is turned into the background drawable id here, so BoardGame receives a
        // resource id under DEFAULT_BACKGROUND and not an index.
        b.putInt(DEFAULT_BACKGROUND, backgrounds[settings.getInt(DEFAULT_BACKGROUND, 0)]);
        // The same true defaults as the options screen, so a preference that was never set is sent
        // as true.
        b.putBoolean(PREFERENCES_SHAKE, settings.getBoolean(PREFERENCES_SHAKE, true));
        b.putBoolean(PREFERENCES_SOUND, settings.getBoolean(PREFERENCES_SOUND, true));
        b.putBoolean(PREFERENCES_PICTURE, settings.getBoolean(PREFERENCES_PICTURE, true));
        b.putBoolean(PREFERENCES_TEXT, settings.getBoolean(PREFERENCES_TEXT, true));
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Start boardgame activity triggering it with sets to use, bundle name and preferences to launch.
     */
    private void launchPromoBoardgame() {
        Intent intent = new Intent(this, BoardGame.class);
        Bundle b = new Bundle();
        // Passes PROMO as the set and sends no bundle name, unlike the other two launchers.
        b.putString(BoardGame.SET_SELECTED, "PROMO");
        b.putInt(DEFAULT_BACKGROUND, backgrounds[settings.getInt(DEFAULT_BACKGROUND, 0)]);
        b.putBoolean(PREFERENCES_SHAKE, settings.getBoolean(PREFERENCES_SHAKE, true));
        b.putBoolean(PREFERENCES_SOUND, settings.getBoolean(PREFERENCES_SOUND, true));
        b.putBoolean(PREFERENCES_PICTURE, settings.getBoolean(PREFERENCES_PICTURE, true));
        b.putBoolean(PREFERENCES_TEXT, settings.getBoolean(PREFERENCES_TEXT, true));
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Start boardgame activity triggering it with sets to use, bundle name and preferences to launch.
     * 
     * @param bundle
     */
    private void launchMixedBoardgame(Integer bundle) {
        Intent intent = new Intent(this, BoardGame.class);
        String bundleSelected;
        if (bundle < 10) {
            bundleSelected = "bundle" + "0" + bundle;
        } else {
            bundleSelected = "bundle" + bundle;
        }
        Bundle b = new Bundle();
        // Instead of one path, it sends "no" as the single set and the three package paths under
        // the mixed keys; bundleSelected is padded the same way as in launchBoardgame.
        b.putString(BoardGame.SET_SELECTED, "no");
        b.putString(BoardGame.BUNDLE_SELECTED, bundleSelected);
        b.putString(BoardGame.MIXED_SET01_SELECTED, packageList.get(0));
        b.putString(BoardGame.MIXED_SET02_SELECTED, packageList.get(1));
        b.putString(BoardGame.MIXED_SET03_SELECTED, packageList.get(2));
        b.putInt(DEFAULT_BACKGROUND, backgrounds[settings.getInt(DEFAULT_BACKGROUND, 0)]);
        b.putBoolean(PREFERENCES_SHAKE, settings.getBoolean(PREFERENCES_SHAKE, true));
        b.putBoolean(PREFERENCES_SOUND, settings.getBoolean(PREFERENCES_SOUND, true));
        b.putBoolean(PREFERENCES_PICTURE, settings.getBoolean(PREFERENCES_PICTURE, true));
        b.putBoolean(PREFERENCES_TEXT, settings.getBoolean(PREFERENCES_TEXT, true));
        intent.putExtras(b);

        startActivity(intent);
    }

    /**
     * Download and unzip bundle the bundle that the user has chosen.
     * 
     */
    private void downloadAndUnzipBundle() {
        // Only one dialog is shown at a time: a second download started while it is up reuses it,
        // and the first returnRes that runs dismisses it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.app_name),
                    getString(R.string.main_currently_installing), true);
            progressDialog.setCancelable(false);
        }
        // Each call starts a new thread with the job the field holds at that moment, so the field
        // must be set before the call.
        Thread t = new Thread(null, downloadAndUnzip, "BackgroundThread");
        t.start();
    }

    /**
     * Download the zip and save it in a temp_<bundle>.temp file
     * 
     * @return true when the whole zip was saved
     */
    public boolean downloadZip(String bundleSelected) {
        // For the id "05" this fetches TALKMEMORY_BUNDLES followed by "05.zip" into the file
        // temp_05.temp at the root of external storage.
        String urlToFile = TALKMEMORY_BUNDLES + bundleSelected + ".zip";
        File tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "temp_" + bundleSelected
                + ".temp");
        // try-with-resources closes the resources in reverse order, the output first, and closing
        // the buffered output flushes its last partial block to the file.
        try (BufferedInputStream in = new BufferedInputStream(new URL(urlToFile).openStream());
                BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tempFile), 1024)) {
            byte[] data = new byte[1024];
            int x = 0;
            // read returns -1 at end of stream and may return fewer than 1024 bytes, so exactly x
            // bytes are written on each pass.
            while ((x = in.read(data, 0, 1024)) >= 0) {
                bout.write(data, 0, x);
            }
        } catch (MalformedURLException e) {
            // A malformed URL or any I/O failure returns false, so the caller skips the unzip and
            // the registration.
            Log.e(TAG, e.getMessage());
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        // Reached only after the whole stream has been copied and both streams are closed; only
        // this path returns true.
        Log.e(TAG, "tempFile: " + tempFile + ", " + tempFile.length());
        return true;
    }

    /**
     * Initializes mainWorkArea attribute to set content to different screens.
     */
    public void initializeMainWorkArea() {
        // The screen methods call this first; findViewById runs only on the first call, and after
        // that the cached layout is reused.
        if (mainWorkArea == null) {
            mainWorkArea = (LinearLayout) this.findViewById(R.id.mainWorkArea);
        }
    }

    /**
     * Callback for the choose set button functionality.
     */
    private OnClickListener buttonSetOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            initializeChooseBundleSequence();
        }
    };

    /**
     * Callback for the choose backgrounds button functionality.
     */
    private OnClickListener buttonBackgroundsOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            initializeBackgroundsSequence();
        }
    };

    /**
     * Callback for the how to button functionality.
     */
    private OnClickListener buttonHowToOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            initializeHowToSequence();
        }
    };

    /**
     * Callback for the options button functionality.
     */
    private OnClickListener buttonOptionsOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            initializeOptionsSequence();
        }
    };

    /**
     * Rebuilds packageName and packageList from the tapped item and map, then opens the detail
     * screen with a number taken from the last two characters of the bundle name. A name ending in
     * "07" gives 7, and one ending in " 7" is trimmed to "7", which also gives 7; any other pair
     * of characters makes Integer.valueOf throw NumberFormatException.
     */
    private OnClickListener bundleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            String nameBundle = ((TextView) v.findViewById(R.id.bundleName)).getText().toString();
            packageName = new ArrayList<String>();
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection1)).getText().toString());
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection2)).getText().toString());
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection3)).getText().toString());
            packageName.add(nameBundle);
            packageList = new ArrayList<String>();
            // The name must be a key in map, and that bundle needs at least three package paths,
            // or these lookups throw.
            packageList.add(map.get(nameBundle).getPackagesSrc().get(0));
            packageList.add(map.get(nameBundle).getPackagesSrc().get(1));
            packageList.add(map.get(nameBundle).getPackagesSrc().get(2));
            packageList.add(nameBundle);
            initializeBundleDetail(Integer.valueOf(nameBundle.subSequence(nameBundle.length() - 2, nameBundle.length())
                    .toString().trim()));
        }
    };

    /**
     * Fills the same shared lists as bundleClickListener, then opens the buy screen for the bundle
     * found in map under the tapped name.
     */
    private OnClickListener nonBoughtBundleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            String nameBundle = ((TextView) v.findViewById(R.id.bundleName)).getText().toString();
            packageName = new ArrayList<String>();
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection1)).getText().toString());
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection2)).getText().toString());
            packageName.add(((TextView) v.findViewById(R.id.bundleCollection3)).getText().toString());
            packageName.add(nameBundle);
            packageList = new ArrayList<String>();
            packageList.add(map.get(nameBundle).getPackagesSrc().get(0));
            packageList.add(map.get(nameBundle).getPackagesSrc().get(1));
            packageList.add(map.get(nameBundle).getPackagesSrc().get(2));
            packageList.add(nameBundle);
            initializeNonBoughtBundleDetail(map.get(nameBundle));
        }
    };

    /**
     * The promo cell opens its own detail screen and doesn't touch packageName or packageList.
     */
    private OnClickListener bundlePromoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            initializePromoBundleDetail();
        }
    };

    /**
     * Saves the tapped position as the background index and redraws the gallery so the highlight
     * moves; the launchers later map this index through backgrounds.
     */
    private OnItemClickListener galleryOnClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            galleryAdapter.setSelected(position);
            galleryAdapter.notifyDataSetChanged();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(DEFAULT_BACKGROUND, position);
            editor.commit();
        }
    };

    /**
     * Starts the promo game straight from the promo detail screen.
     */
    private OnClickListener launchPromoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TalkmemoryCore.this.playButtonSound();
            launchPromoBoardgame();
        }
    };

    /**
     * The last step of every download job, posted from the worker thread once the list has been
     * reread.
     */
    private Runnable returnRes = new Runnable() {
        /**
         * Dismisses the progress dialog and shows the bundle list, which the download thread has
         * read again, on the UI thread.
         */
        @Override
        public void run() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            initializeChooseBundleSequence();
        }
    };

    /**
     * Posted once by the startup thread after the banner and the bundle list have loaded.
     */
    private Runnable bundlesLoaded = new Runnable() {
        /**
         * Shows the bundle list read at start, unless another screen has been opened meanwhile.
         */
        @Override
        public void run() {
            if (currentScreen == SCREEN_SETS) {
                initializeChooseBundleSequence();
            }
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // On the sets screen Back asks for confirmation before finishing; on any other screen it
        // returns to the sets grid.
        switch (currentScreen) {
        case SCREEN_SETS:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With setCancelable(false), only the two buttons can close the dialog, so Back can't
            // dismiss it.
            builder.setMessage(getString(R.string.main_exit_text)).setCancelable(false)
                    .setPositiveButton(getString(R.string.main_exit_text_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            TalkmemoryCore.this.finish();
                        }
                    }).setNegativeButton(getString(R.string.main_exit_text_no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            break;
        case SCREEN_HOWTO:
            initializeChooseBundleSequence();
            break;
        case SCREEN_OPTIONS:
            initializeChooseBundleSequence();
            break;
        case SCREEN_BACKGROUNDS:
            initializeChooseBundleSequence();
            break;
        case SCREEN_SETS_DETAIL:
            initializeChooseBundleSequence();
            break;
        }
    }

    // **** SOUNDS **** //

    public void playTogglePicture() {
        // The earlier player is released before the next one is made, so only one clip is held;
        // MediaPlayer.create returns null when the resource can't be prepared.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(this, R.raw.settings);
        mp.start();
    }

    /**
     * Same settings clip as the picture toggle, with the same release of the earlier player first.
     */
    public void playToggleText() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(this, R.raw.settings);
        mp.start();
    }

    /**
     * Shared by the sound and shake toggles; it plays the settings clip too.
     */
    public void playToggleSound() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(this, R.raw.settings);
        mp.start();
    }

    /**
     * Played on every menu and bundle tap; a new tap stops the clip that is playing by releasing
     * its player.
     */
    public void playButtonSound() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(this, R.raw.button);
        mp.start();
    }

    // ************** BILLING ROUTINES ************** //

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to this application so
     * that we can update the UI.
     */
    private class TalkmemoryPurchaseObserver extends PurchaseObserver {

        /**
         * The observer is bound to this activity and to the main-thread handler made in onCreate.
         */
        public TalkmemoryPurchaseObserver(Handler handler) {
            super(TalkmemoryCore.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            // Only a supported answer starts a restore, and restoreDatabase skips it once
            // DB_INITIALIZED is stored.
            if (supported) {
                restoreDatabase();
            }

        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, final String itemId, int quantity,
                long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            // The state, with the payload on a second line when one came back, goes to
            // logProductActivity.
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }

            // Only PURCHASED installs anything; the other states are just logged and added to
            // nothing.
            if (purchaseState == PurchaseState.PURCHASED) {
                ownedItems.add(itemId);
                // Replaces the shared job, so the downloadAndUnzipBundle call below installs this
                // item; each PURCHASED callback starts its own thread.
                downloadAndUnzip = new Runnable() {
                    @Override
                    public void run() {
                        Log.e(TAG, "downloadAndUnzip " + itemId);
                        // The database entry is made only when both the download and the unzip
                        // succeed, so checkForNewBundles marks the item as bought only then.
                        if (downloadZip(itemId) && ZipUtility.unzipTempBundle(itemId)) {
                            Log.e(TAG, "registering " + itemId);
                            TilesSetBundle bundle = new TilesSetBundle();
                            bundle.setBundleId(itemId);
                            synchronized (dbHelper) {
                                dbHelper.registerBundle(TalkmemoryCore.this, bundle);
                            }
                        }
                        Log.e(TAG, "done with " + itemId);
                        // The list is reread either way, and returnRes redraws the grid and closes
                        // the progress dialog.
                        checkForNewBundles();
                        runOnUiThread(returnRes);
                    }
                };
                downloadAndUnzipBundle();
            }

        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
            Log.d(TAG, "onRequestPurchaseResponse " + request.mProductId + ": " + responseCode);
            // The three outcomes are only logged; a purchase that goes through reaches
            // onPurchaseStateChange separately.
            if (responseCode == ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                Log.i(TAG, "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
            // A developer error is counted as done as well, so the restore is not tried again on
            // later starts.
            if (responseCode == ResponseCode.RESULT_OK || responseCode == ResponseCode.RESULT_DEVELOPER_ERROR) {
                Log.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

    // =================== <UTILITY METHODS> ================== //

    private void logProductActivity(String product, String activity) {
        // Formats the product name in bold with Html.fromHtml and appends the activity text.
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
    }

    private void restoreDatabase() {
        // Read from getPreferences, the activity's own file, which is the same file
        // onRestoreTransactionsResponse writes, not from settings.
        boolean initialized = getPreferences(MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            billingService.restoreTransactions();
        }
    }

    // =================== </UTILITY METHODS> ================== //

    /**
     * Parses the bundle list XML into the bundles list and the name map.
     * 
     * @param is
     */
    private void xmlToBundleList(InputStream is) {
        // Walks the pull parser's events: startTag handles each opening tag and returns the bundle
        // being filled, and each closing bundle tag adds that bundle to the list and to map under
        // its name.
        TilesSetBundle bundle = null;
        // bundles becomes a new list before parsing starts, so if parsing fails part way, the list
        // keeps only the bundles completed up to that point.
        bundles = new ArrayList<TilesSetBundle>();
        int eventType;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");
            eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    bundle = startTag(bundle, xpp);
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if ("bundle".equals(xpp.getName())) {
                        bundles.add(bundle);
                        map.put(bundle.getName(), bundle);
                    }
                }
                // next moves to the following event, and the loop ends at END_DOCUMENT.
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Handles one opening tag: bundle starts a new object, package adds its path and name
     * attributes, and name, description and bundleid take the text of the next event. For
     * <name>Animals 01</name> it calls next and passes "Animals 01" to setName. Other tags leave
     * the bundle unchanged.
     */
    private TilesSetBundle startTag(TilesSetBundle bundle, XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = xpp.getName();
        if (tagName.equals("bundle")) {
            bundle = new TilesSetBundle();
        } else if (tagName.equals("package")) {
            // A package tag outside any bundle finds bundle null and throws a
            // NullPointerException, which xmlToBundleList catches and which ends the parse.
            bundle.addPackage(xpp.getAttributeValue(null, "path"));
            bundle.addPackageName(xpp.getAttributeValue(null, "name"));
        } else if (tagName.equals("name")) {
            // next moves onto the element's text; for an empty element that event is END_TAG, and
            // getText returns null there.
            xpp.next();
            bundle.setName(xpp.getText());
        } else if (tagName.equals("description")) {
            xpp.next();
            bundle.setDescription(xpp.getText());
        } else if (tagName.equals("bundleid")) {
            xpp.next();
            bundle.setBundleId(xpp.getText());
        }
        return bundle;
    }

    /**
     * Called on the background thread: it fetches and decodes the banner, then hands the bitmap to
     * the UI thread.
     */
    void downloadFile(String fileUrl) {
        try {
            URL myFileUrl = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the data can't be decoded, and setImageBitmap then
            // clears the banner.
            final Bitmap bmImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
            // Views may only be changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgView.setImageBitmap(bmImg);
                }
            });
        } catch (IOException e) {
            // Some IOExceptions carry no message, and those are not logged.
            if (e.getMessage() != null) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

}
