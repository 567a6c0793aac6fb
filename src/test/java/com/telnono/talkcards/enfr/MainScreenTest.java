/*
 * Checks the main screen as start() brings it up: the menu, the banner, the bundle grid and the
 * pages behind each menu button. Other checks cover saving options and the chosen background
 * across a restart, and handing them to a board game through launchPromo. The two network tests
 * steer HTTP through the JVM proxy settings, either by recording which threads ask the
 * ProxySelector or by pointing the proxy at a closed port. Sounds are counted through the sounds
 * list that TalkmemoryTestCase fills from every media source played.
 */
package com.telnono.talkcards.enfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.telnono.talkcards.core.TalkmemoryCore;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends TalkmemoryTestCase {

    @Test
    public void startShowsTheMenuTheBannerAndTheBundleList() {
        Talkmemory app = start();
        View screen = app.getWindow().getDecorView();

        assertEquals(app.getString(R.string.main_welcome_message), text(screen, R.id.mainWelcomeMessage));
        assertEquals("Sets", text(screen, R.id.mainButtonSets));
        assertEquals("Backgrounds", text(screen, R.id.mainButtonBackground));
        assertEquals("How to", text(screen, R.id.mainButtonHowto));
        assertEquals("Options", text(screen, R.id.mainButtonOptions));
        assertTrue(screen.findViewById(R.id.mainReturnToMainImage).isShown());
        ImageView banner = app.findViewById(R.id.mainBottomBanner);
        // The banner must hold a bitmap 320 pixels wide, not just any drawable.
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());

        assertEquals(Arrays.asList("FREE", "Basics 01", "Home 02"), bundleNames(app));
        int notBought = app.getColor(R.color.grey);
        assertEquals(notBought, ((ColorDrawable) bundleItem(app, "Basics 01").getBackground()).getColor());
        assertEquals(notBought, ((ColorDrawable) bundleItem(app, "Home 02").getBackground()).getColor());
        // Grid items name a bundle's sets themselves: "Colours" is Basics 01's second set.
        assertEquals("Colours", text(bundleItem(app, "Basics 01"), R.id.bundleCollection2));
    }

    /**
     * Every HTTP connection asks the default ProxySelector for a route, so wrapping it records the
     * thread behind each fetch. The test expects exactly two fetches, the banner and the bundle
     * list.
     */
    @Test
    public void theBannerAndTheBundleListAreFetchedOffTheMainThread() {
        final List<Thread> callers = new CopyOnWriteArrayList<Thread>();
        final ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                callers.add(Thread.currentThread());
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                proxies.connectFailed(uri, address, e);
            }
        });
        Talkmemory app;
        try {
            // Restored in finally, so later tests get the normal selector even when start()
            // throws.
            app = start();
        } finally {
            ProxySelector.setDefault(proxies);
        }

        assertEquals(2, callers.size());
        // The test's own thread ran the activity's lifecycle, so not seeing it among the callers
        // shows that both fetches ran on other threads.
        assertFalse(callers.contains(Thread.currentThread()));
        assertEquals(Arrays.asList("FREE", "Basics 01", "Home 02"), bundleNames(app));
    }

    @Test
    public void withoutTheBundleServerTheListIsEmptyAndTheAppRuns() {
        // Port 1 on the loopback address overrides the proxy set in setUpHost, so every fetch
        // fails. The free bundle still shows, the banner falls back to the tmbanner drawable, and
        // the menu keeps working.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        Talkmemory app = start();

        assertEquals(Arrays.asList("FREE"), bundleNames(app));
        ImageView banner = app.findViewById(R.id.mainBottomBanner);
        assertEquals(R.drawable.tmbanner, shadowOf(banner.getDrawable()).getCreatedFromResId());
        app.findViewById(R.id.mainButtonHowto).performClick();
        assertNotNull(app.findViewById(R.id.howtoTitle));
    }

    @Test
    public void howToShowsItsTextsAndHighlightsItsButton() {
        Talkmemory app = start();
        app.findViewById(R.id.mainButtonHowto).performClick();

        assertEquals(app.getString(R.string.main_howto_title), text(app.getWindow().getDecorView(), R.id.howtoTitle));
        assertNotNull(app.findViewById(R.id.howtoContributorsTitle));
        assertEquals(R.drawable.button_menu_highlight, resourceOf(app.findViewById(R.id.mainButtonHowto)));
        assertEquals(R.drawable.button_menu, resourceOf(app.findViewById(R.id.mainButtonSets)));
    }

    /**
     * All four toggles start checked, and each click plays exactly one sound. After the loop all
     * four are off, and the extra click turns text back on, giving an off, off, on, off pattern to
     * check after restart.
     */
    @Test
    public void optionsAreSavedRestoredAndHandedToTheBoard() {
        Talkmemory app = start();
        app.findViewById(R.id.mainButtonOptions).performClick();
        for (int id : new int[] { R.id.soundToggleButton, R.id.pictureToggleButton, R.id.textToggleButton,
                R.id.shakeToggleButton }) {
            ToggleButton toggle = app.findViewById(id);
            assertTrue(toggle.isChecked());
            int played = sounds.size();
            toggle.performClick();
            assertEquals(played + 1, sounds.size());
        }
        ((ToggleButton) app.findViewById(R.id.textToggleButton)).performClick();

        Talkmemory again = start();
        again.findViewById(R.id.mainButtonOptions).performClick();
        assertFalse(((ToggleButton) again.findViewById(R.id.soundToggleButton)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.pictureToggleButton)).isChecked());
        assertTrue(((ToggleButton) again.findViewById(R.id.textToggleButton)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.shakeToggleButton)).isChecked());

        Intent board = launchPromo(again);
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertFalse(board.getBooleanExtra(TalkmemoryCore.PREFERENCES_SOUND, true));
        assertFalse(board.getBooleanExtra(TalkmemoryCore.PREFERENCES_PICTURE, true));
        assertTrue(board.getBooleanExtra(TalkmemoryCore.PREFERENCES_TEXT, false));
        assertFalse(board.getBooleanExtra(TalkmemoryCore.PREFERENCES_SHAKE, true));
    }

    /**
     * The gallery holds nine backgrounds and draws the selected one wider. Position 3 is saved as
     * the index 3, and the board receives the drawable numbered one higher, background04, just as
     * the default 0 gives background01.
     */
    @Test
    public void aChosenBackgroundIsSavedShownLargerAndHandedToTheBoard() {
        Talkmemory app = start();
        app.findViewById(R.id.mainButtonBackground).performClick();
        Gallery gallery = app.findViewById(R.id.mainBackgroundGallery);
        assertEquals(9, gallery.getAdapter().getCount());
        assertTrue(widthOf(gallery, 0) > widthOf(gallery, 1));

        gallery.performItemClick(gallery.getAdapter().getView(3, null, gallery), 3, 3);
        assertEquals(3, app.getSharedPreferences("talkmemory_preferences", 0)
                .getInt(TalkmemoryCore.DEFAULT_BACKGROUND, 0));
        assertTrue(widthOf(gallery, 3) > widthOf(gallery, 0));

        Talkmemory again = start();
        assertEquals(R.drawable.background04,
                launchPromo(again).getIntExtra(TalkmemoryCore.DEFAULT_BACKGROUND, 0));
    }

    /**
     * Back from How to, Options, Backgrounds or a bundle's detail returns to the bundle grid. Back
     * on the grid asks to exit: the negative button keeps the activity, and the positive button
     * finishes it.
     */
    @Test
    public void backReturnsToTheSetsOrAsksToExit() {
        Talkmemory app = start();
        for (int button : new int[] { R.id.mainButtonHowto, R.id.mainButtonOptions, R.id.mainButtonBackground }) {
            app.findViewById(button).performClick();
            app.onBackPressed();
            assertNotNull(app.findViewById(R.id.mainBundleContent));
        }
        bundleItem(app, "Home 02").performClick();
        app.onBackPressed();
        assertNotNull(app.findViewById(R.id.mainBundleContent));

        app.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.main_exit_text), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(app.isFinishing());

        app.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.isFinishing());
    }

    @Test
    public void aTapOnTheBannerOpensItsLink() {
        Talkmemory app = start();
        app.findViewById(R.id.mainBottomBanner).performClick();

        Intent link = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(TalkmemoryCore.LINKBANNER, link.getDataString());
    }

    /**
     * Shared route into a board game that needs no purchase: Sets, then the FREE bundle, then its
     * promo set. It returns the intent that was started.
     */
    private static Intent launchPromo(Talkmemory app) {
        app.findViewById(R.id.mainButtonSets).performClick();
        bundleItem(app, "FREE").performClick();
        app.findViewById(R.id.setPromo).performClick();
        return nextStarted(app);
    }

    /**
     * Resource id that the view's background drawable was created from, as Robolectric's shadow
     * records it.
     */
    private static int resourceOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Builds a fresh view for the position and reads its layout width, which is how the gallery
     * marks the selected background.
     */
    private static int widthOf(Gallery gallery, int position) {
        return gallery.getAdapter().getView(position, null, gallery).getLayoutParams().width;
    }
}
